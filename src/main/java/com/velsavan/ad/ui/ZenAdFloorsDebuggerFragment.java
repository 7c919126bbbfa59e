/*
 * Debug screen that lists the ad floor units known to FloorsManager, grouped by slot, under a
 * Reload button. onViewCreated finds the list view and hands it to populateList, which binds a new
 * adapter over the rows from buildItems. Pressing Reload asks the floors manager to load again.
 * When loading finishes, the fragment runs populateList again on the UI thread, provided it is
 * still attached to an activity.
 */
package com.velsavan.ad.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.manager.FloorsManager;
import com.velsavan.ad.manager.loader.floors.AdFloorUnit;
import com.velsavan.ad.manager.loader.floors.AdFloors;
import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZenAdFloorsDebuggerFragment extends Fragment {
    public ListView listView;

    /**
     * Checks for null because this is also reached from the reload callback.
     */
    public void populateList(ListView listView) {
        if (null != listView) {
            listView.setAdapter(new ZenListViewAdapter(buildItems(), getContext()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates) {
        // Passing false attaches the view later through the fragment manager rather than adding it
        // to the container here.
        View view = inflater.inflate(R.layout.fragment_zen_ad_floors_debugger, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.ad_floors_debugger_list);
        populateList(listView);
    }

    public List<ListItem> buildItems() {
        List<ListItem> result = new ArrayList<>();

        AdPartnerManager partnerManager = AdManager.getInstance().getPartnerManager();
        // If either manager is missing the method returns an empty list, so the screen shows no
        // Reload button either.
        if (null == partnerManager) {
            LogTool.e("tortanix", "AdPartnerManager not ready.");
            return result;
        }

        FloorsManager floorsManager = partnerManager.getFloorsManager();
        if (null == floorsManager) {
            LogTool.e("tortanix", "floorsManager is not valid.");
            return result;
        }

        //displays "Reload" button.
        result.add(new ButtonItem("Reload", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //reload floors and populate list.
                floorsManager.load(new FloorsManager.FloorsLoadCallback() {
                    @Override
                    public void onFloorsLoaded(AdFloors adFloors) {
                        // The screen may have been left while the floors loaded.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // Adapter and view changes are posted to the UI thread because they must
                        // happen there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                populateList(listView);
                            }
                        });
                    }
                });
            }
        }));

        // Maps each slot name to its floor units keyed by name, and rows follow the maps'
        // iteration order. For example, {"main": {"u1": unit with networkName netA and ecpm 1.5}}
        // gives a "main" section followed by a "u1" row reading "networkName: netA, ecpm:
        // 1.500000", since %f prints six decimals.
        Map<String, Map<String, AdFloorUnit>> floorUnits = floorsManager.getFloorUnits();

        for (Map.Entry<String, Map<String, AdFloorUnit>> entry : floorUnits.entrySet()) {
            //slot
            result.add(new SectionItem(entry.getKey()));

            Map<String, AdFloorUnit> units = entry.getValue();

            //units:
            for (Map.Entry<String, AdFloorUnit> unit : units.entrySet()) {
                result.add(new BasicInfoItem(unit.getKey(), String.format("networkName: %s, ecpm: %f", unit.getValue().networkName, unit.getValue().ecpm), BasicInfoItem.BasicInfoStyle.SubTitle));
            }
        }

        return result;
    }
}
