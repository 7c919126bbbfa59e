/*
 * Builds the main ad debug screen. It sets a title with the SDK version, build mode and channel,
 * and shows a list of rows from buildItems. The rows open the partner, floors-debugger and
 * test-device screens, toggle verbose logging and the debug instance, list tracking providers,
 * and, outside production, load or pick ad configs. onViewCreated builds the list first, and
 * refreshList rebuilds it on each later onStart and on each RefreshDebugViewMessage received while
 * registered between onStart and onStop. Applying a picked config either rebuilds the list or ends
 * the process three seconds later.
 */
package com.velsavan.ad.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.safedk.android.utils.Logger;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdConfigListLoader;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.ui.listviewadapter.BannerSwitchItem;
import com.velsavan.ad.ui.listviewadapter.SeparatorItem;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenCoreDebugActivity;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.AlertDialogUtil;
import com.velsavan.tracking.manager.TKManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZenAdConfigFragment extends Fragment {

    public ListView configListView;
    public ZenListViewAdapter adapter;
    public List<ListItem> items;

    /**
     * onViewCreated runs before the first onStart and has already built the rows, so only later
     * starts, for example returning from another screen, call refreshList.
     */
    public boolean firstStart = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_zen_ad_config, null);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A failed or repeated registration is ignored, so onStart never throws from here.
            EventBus.getDefault().register(this);
        } catch (Exception e) {}

        if (firstStart) {
            firstStart = false;
        } else {
            refreshList();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Exceptions from unregister are ignored as well.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {}
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view made in onCreateView, which is the same view passed in here.
        TextView titleTextView = getView().findViewById(R.id.ad_config_title);
        // For example, a debug build shows "Debug Config View: <sdk version> (Debug) - Channel:
        // <channel>".
        titleTextView.setText(String.format("Debug Config View: %s (%s) - Channel: %s",
                ZenApp.getSdkVersion(),
                AdManager.isProduction()?"Production":"Debug",
                AdManager.getInstance().getChannel())
        );

        configListView = getView().findViewById(R.id.config_items);
        // buildItems also stores the rows in the items field, and onItemClicked indexes into that
        // field.
        adapter = new ZenListViewAdapter(buildItems(), getContext());

        configListView.setAdapter(adapter);
        // A click is forwarded to the tapped row's own onItemClick.
        configListView.setOnItemClickListener((parent, itemView, position, id) -> {this.onItemClicked(parent, itemView, position, id);});
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDebugView(RefreshDebugViewMessage message)
    {
        refreshList();
    }

    /**
     * Each call replaces items with a new list. The order added here is the on-screen order and
     * decides which row a click position reaches.
     */
    public List<ListItem> buildItems() {

        items = new ArrayList<>();

        items.add(new ButtonItem("Partners","Open", view -> {
            Navigation.findNavController(view).navigate(R.id.fragment_zen_ad_partnerlist);
        }));

        final AdPartnerManager partnerManager = AdManager.getInstance().getPartnerManager();
        // The checkbox starts from the current setting, and its callback writes each new checked
        // state back to the partner manager.
        items.add(new CheckBoxItem("Verbose Logging", partnerManager.getVerboseLoggingEnabled(), new ZenCallable<View, Boolean>() {
            @Override
            public Object call(View view, Boolean checked) throws Exception {
                AdManager.getInstance().getPartnerManager().setVerboseLoggingEnabled(checked);
                return null;
            }
        }));

        items.add(new BasicInfoItem("Mediation Provider", partnerManager.getMediationProvider()));
        items.add(new SeparatorItem());

        items.add(new BannerSwitchItem("Debug Instance Enabled", partnerManager.isDebugPartnerEnabled(),
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only switching on has an effect; switching off calls nothing here.
                    if (isChecked)
                        partnerManager.setDebugPartnerEnabled();
                }
            }));

        items.add(new ButtonItem("AdFloors Debugger", "Open", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.findNavController(v).navigate(R.id.fragment_zen_ad_floors_debugger);
            }
        }));

        items.add(new ButtonItem("Test Devices", "Open", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.findNavController(v).navigate(R.id.fragment_zen_ad_test_device);
            }
        }));

        items.add(new ButtonItem("Core Menu", "Core Debug View","Open", new ZenCallable<View, Activity>() {
            @Override
            public Object call(View view, Activity self) throws Exception {
                // The intent targets the core debug activity, using the fragment's current
                // activity as the context.
                Intent intent = new Intent(ZenAdConfigFragment.this.getActivity(), ZenCoreDebugActivity.class);
                startActivityChecked(ZenAdConfigFragment.this.getActivity(), intent);
                return null;
            }

            // Logs the call and starts the activity only for a non-null intent.
            public void startActivityChecked(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) {
                    return;
                }
                context.startActivity(intent);
            }
        }, getActivity()));

        items.add(new ButtonItem("Ad Bi Trackers","Open", view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("Ad Bi Trackers:");
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_selectable_list_item);
            // Each tracking provider named in the ad config is labelled "registered" when
            // TKManager has a provider under that name, for example "x :  registered".
            for (String name: AdConfigManager.getInstance().getTrackingProviders()) {
                if (TKManager.getInstance().getProvider(name)!=null) {
                    arrayAdapter.add(name +" :  registered");
                } else {
                    arrayAdapter.add(name +" :  unregistered");
                }
            }

            builder.setNegativeButton("ok", (dialog, which) -> { dialog.dismiss(); });
            // Tapping an entry only closes the dialog.
            builder.setAdapter(arrayAdapter, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.show();
        }));

        AdManager.getInstance();
        // The config request and config selector rows are added only in non-production builds.
        if (!AdManager.isProduction()) {
            items.add(new ButtonItem("Request current ad_config & show in log", view -> {
                // Both outcomes are only logged: a failure logs msg, and a success logs the config
                // JSON.
                AdConfigManager.getInstance().getAdConfigByDeviceInfo((success, resultJson, msg) -> {
                    if (!success) {
                        LogTool.e("tortanix", "Load Config Failed: \n" + msg);
                        return;
                    }
                    com.velsavan.core.LogTool.i("tortanix", "Load Config Result: \n" + resultJson.toString());
                });
            }));

            items.add(new ButtonItem("Config Selector", "Load and change config manually", "Load", (view, context) -> {
                // The loader is given AdManager's executor. The listener below moves back to the
                // activity's UI thread before showing a dialog or toast.
                AdConfigListLoader loader = new AdConfigListLoader(AdManager.getInstance().getExecutorService());
                loader.loadAdminConfigList(new AdConfigListLoader.OnConfigListLoadedListener() {
                    @Override
                    public void onConfigListLoaded(List<AdConfigListLoader.ConfigInfo> list) {
                        ((Activity) context).runOnUiThread(() -> showPickDialog(list, (Activity) context));
                    }

                    private void showPickDialog(List<AdConfigListLoader.ConfigInfo> configInfos, Activity activity) {
                        // Each option reads experiment:adgroup; for example, experiment "e1" with
                        // adgroup "g2" shows as "e1:g2".
                        String[] configStrings = new String[configInfos.size()];
                        for (int i=0; i< configInfos.size(); i++) {
                            AdConfigListLoader.ConfigInfo configInfo = configInfos.get(i);
                            configStrings[i] = configInfo.experiment_name+":"+configInfo.adgroup_name;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, com.velsavan.core.R.style.Theme_AppCompat_Dialog);
                        builder.setTitle("Pick a config:");

                        // AtomicInteger serves as a mutable holder that the lambdas can share. Its
                        // -1 start means the dialog opens with nothing checked.
                        AtomicInteger pickedIndex = new AtomicInteger(-1);
                        builder.setSingleChoiceItems(configStrings, pickedIndex.get(), (dialog, which) -> {
                            // An index past the end of the list is logged and leaves the current
                            // pick unchanged.
                            if (configInfos.size() <= which) {
                                LogTool.e("tortanix", "Selected config index out of range.");
                                return;
                            }
                            pickedIndex.set(which);
                        });
                        builder.setPositiveButton("Apply and Restart", (dialog, which) -> {
                            // With nothing picked, the button only logs, and the dialog still
                            // closes as AlertDialog buttons do by default.
                            if (pickedIndex.get() < 0) {
                                LogTool.e("tortanix", "No config selected.");
                                return;
                            }
                            AdConfigManager.getInstance()
                                    .getAdConfigByConfigInfo(configInfos.get(pickedIndex.get()), (success, resultJson, msg) -> {
                                        if (success) {
                                            // The restart needs a successful load; on failure
                                            // nothing is shown.
                                            AlertDialogUtil.toastMessage("ad config update successfully, restart app to activate! (App will be restarted in 3 seconds.)", activity);

                                            //restart application.
                                            new Handler(activity.getMainLooper()).postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 3000);
                                        }
                                    });
                        });
                        builder.setNeutralButton("Apply", (dialog, which) -> {
                            if (pickedIndex.get() < 0) {
                                LogTool.e("tortanix", "No config selected.");
                                return;
                            }
                            AdConfigManager.getInstance()
                                    .getAdConfigByConfigInfo(configInfos.get(pickedIndex.get()), (success, resultJson, msg) -> {
                                        if (success) {
                                            AlertDialogUtil.toastMessage("ad config update successfully", activity);
                                            // The rebuild is posted to the UI thread so that the
                                            // AdConfig Desc row shows the new group name and id.
                                            activity.runOnUiThread(() -> refreshFragment());
                                        }
                                    });
                        });

                        builder.show();
                    }

                    private void refreshFragment() {
                        refresh(ZenAdConfigFragment.this);
                    }

                    @Override
                    public void onError(String message) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Load errors are shown as a toast on the activity's UI thread.
                                AlertDialogUtil.toastMessage(message, (Activity) context);
                            }
                        });
                    }
                });
                return null;
            }, getActivity()));
        }

        AdConfigManager confMgr = AdConfigManager.getInstance();
        // Locale.US keeps the %d digits in ASCII on any device locale, giving for example
        // "GroupName: g GroupId: 5".
        items.add(new BasicInfoItem("AdConfig Desc", String.format(Locale.US, "GroupName: %s GroupId: %d", confMgr.getAdgroupName(), confMgr.getAdgroupId())));

        // The ad slot rows are always appended last, after every fixed row.
        items.addAll(AdDebugUIUtils.buildAdSlotMenuList(false));
        return items;
    }

    /**
     * The static helper only forwards to refreshList.
     */
    public static void refresh(ZenAdConfigFragment zenAdConfigFragment) {
        zenAdConfigFragment.refreshList();
    }

    public final void refreshList() {
        // buildItems returns the same list it stores in items, so click positions and adapter rows
        // stay in step.
        List<ListItem> items = buildItems();
        adapter.updateItems(items);
        adapter.notifyDataSetChanged();

        // The same adapter is set on the list view again after its rows have been updated.
        configListView.setAdapter(adapter);
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        // position indexes the rows from the latest buildItems call, which are also the adapter's
        // rows.
        items.get(position).onItemClick(getContext(), view);
    }
}
