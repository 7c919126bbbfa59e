/*
 * Supplies list rows for ad partners, using the list that the partner manager returns when the
 * adapter is built. Each row shows the partner name, its SDK version and a status label coloured
 * by state, plus a checkbox image taken from the partner debug switch. Views are recycled through
 * a ViewHolder kept as the view's tag. A redraw reads fresh status from the same PartnerInstance
 * objects each time getView runs.
 */
package com.velsavan.ad.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.partner.PartnerInstance;

import java.util.List;

public class PartnerListAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public AdPartnerManager partnerManager = AdManager.getInstance().getPartnerManager();
    public List<PartnerInstance> partners;

    public class ViewHolder {
        public TextView name;
        public ImageView enabledImageView;
        // The layout's own colour, kept before a row is coloured for a status.
        public int defaultColor;
        public ViewHolder(View view) {
            name = view.findViewById(R.id.name);
            // This is read right after inflation, before any status colour is set, so it holds the
            // layout's colour for later resets.
            defaultColor = name.getCurrentTextColor();
            enabledImageView = view.findViewById(R.id.enabled_image_view);
        }
    }

    public PartnerListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        partners = partnerManager.getAllPartners();
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list never asks getItem for a position.
        return partners != null? partners.size() : 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_partner, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PartnerInstance instance = getItem(position);
        if (instance != null) {
            String version = instance.getSDKVersion();
            // For example, name N and version V give "N - V", and a status suffix is appended
            // below.
            String partnerName = instance.getPartnerName() + " - "+version;
            // The colour is reset first because a recycled view may still be red or green from
            // another partner, and the "not initialized" branch sets no colour.
            viewHolder.name.setTextColor(viewHolder.defaultColor);
            // Banned is checked before ready, so a partner that is both banned and ready shows as
            // banned in red, with the device name in parentheses.
            if (instance.getIsBanned()) {
                partnerName += String.format(" - banned (%s)", Build.DEVICE);
                viewHolder.name.setTextColor(Color.RED);
            } else if (instance.getIsReadyToUse()) {
                partnerName += " - ready to use";
                viewHolder.name.setTextColor(Color.GREEN);
            } else {
                partnerName += " - not initialized";
            }
            viewHolder.name.setText(partnerName);

            // The enabled state comes from the debug switch and is looked up by partner name, not
            // stored on the instance.
            if (partnerManager.getPartnerDebugSwitch().isPartnerEnabled(instance.getPartnerName())) {
                viewHolder.enabledImageView.setImageResource(R.drawable.ic_partner_check_box_on);
            }
            else
            {
                viewHolder.enabledImageView.setImageResource(R.drawable.ic_partner_check_box_normal);
            }
        } else {
            // For a null entry the text is cleared and the box is shown unchecked, so a recycled
            // view shows nothing from its last partner.
            viewHolder.name.setText("");
            viewHolder.enabledImageView.setImageResource(R.drawable.ic_partner_check_box_normal);
        }

        return convertView;
    }

    @Override
    public PartnerInstance getItem(int position) {
        // This returns null only when the whole list is null.
        return partners != null ?  partners.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they are not stable across list changes.
        return position;
    }
}
