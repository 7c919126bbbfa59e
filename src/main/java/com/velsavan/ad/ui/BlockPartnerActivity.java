/*
 * Lists every ad partner and lets a tap flip that partner through the partner debug switch. A tap
 * passes the partner's name to switchPartner and then redraws the list, so the adapter re-reads
 * isPartnerEnabled and the row's checkbox image changes. onClose finishes the activity and takes a
 * View, so it can serve as a click handler.
 */
package com.velsavan.ad.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.partner.PartnerInstance;

public class BlockPartnerActivity extends AppCompatActivity {
    public ListView partnerListView;
    public PartnerListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_partner);
        partnerListView = findViewById(R.id.partner_list_view);

        adapter = new PartnerListAdapter(this);
        partnerListView.setAdapter(adapter);
        partnerListView.setOnItemClickListener(itemClickListener);
    }

    public void onClose(View v)
    {
        finish();
    }

    public AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PartnerInstance selected = adapter.getItem(position);
            AdManager.getInstance().getPartnerManager().getPartnerDebugSwitch().switchPartner(selected.getPartnerName());
            // The switch state lives in the debug switch, not in the list, so a redraw is what
            // makes the change visible.
            adapter.notifyDataSetChanged();
        }
    };
}
