/*
 * Shows the partner manager's debug partner list as rows built by
 * ListItem.createItemsFromProperties inside a ZenListViewAdapter. The rows are built once in
 * onViewCreated, and nothing in this fragment rebuilds them later.
 */
package com.velsavan.ad.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.ListItem;

import java.util.List;

public class PartnerListFragment extends Fragment {

    public ListView partnerListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so layout_ attributes on its root element are
        // not applied from a parent.
        View view = inflater.inflate(R.layout.fragment_zen_ad_partnerlist,null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        partnerListView = view.findViewById(R.id.partner_listview);

        // This is a snapshot of the list when the view is created; later changes show only when
        // the view is created again.
        List<ListItem> items = ListItem.createItemsFromProperties(AdManager.getInstance().getPartnerManager().getDebugPartnerList(), getActivity());
        ZenListViewAdapter adapter = new ZenListViewAdapter(items, getContext());
        partnerListView.setAdapter(adapter);
    }
}
