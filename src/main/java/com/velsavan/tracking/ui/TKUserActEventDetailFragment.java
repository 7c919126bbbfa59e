/*
 * Shows one TKSDKEvent's fields, read from the fragment's arguments, as label and value rows.
 * onCreateView inflates the layout and onViewCreated fills it. Nothing is kept in fields, so the
 * list is rebuilt from the arguments each time the view is recreated.
 */
package com.velsavan.tracking.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.tracking.R;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;

import java.util.Arrays;
import java.util.List;

/**
 * One SDK event of the events list (the "event" argument): its name, version, user and params.
 */
public class TKUserActEventDetailFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tk_user_act_events, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws when no arguments were set, and the caller must put a TKSDKEvent
        // under "event" because its fields are read directly below.
        TKSDKEvent event = requireArguments().getParcelable("event");
        List<ListItem> items = Arrays.asList(
                new BasicInfoItem("name", event.name),
                new BasicInfoItem("version", event.version),
                new BasicInfoItem("userId", event.userId),
                new BasicInfoItem("params", event.params, BasicInfoItem.BasicInfoStyle.SubTitle));
        ((ListView) view.findViewById(R.id.content_list)).setAdapter(new ZenListViewAdapter(items, getContext()));
    }
}
