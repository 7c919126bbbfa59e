/*
 * Lists test devices from TestDeviceManager's debug list and lets the user add one through a
 * text-input dialog. The fragment is registered with EventBus between onStart and onStop, and each
 * RefreshDebugViewMessage rebuilds the rows from TestDeviceManager and reloads the adapter. After
 * adding a device, the dialog calls the same refresh method directly with a null message. The
 * refresh uses the adapter made in onViewCreated, so it needs the view to have been created first.
 */
package com.velsavan.ad.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.velsavan.ad.R;
import com.velsavan.ad.TestDeviceManager;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.ListItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

public class TestDeviceListFragment extends Fragment {

    public ZenListViewAdapter adapter;
    public ListView testDeviceListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zen_ad_test_device,null);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any exception from register, such as EventBus refusing a subscriber that is already
            // registered, is ignored.
            EventBus.getDefault().register(this);
        } catch (Exception e) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
           // Unregister runs only for a registered subscriber, and any exception it throws is also
           // ignored.
           if (EventBus.getDefault().isRegistered(this)) {
               EventBus.getDefault().unregister(this);
           }
        } catch (Exception e) {}
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View addButton = view.findViewById(R.id.button_add_test_device);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static helper only forwards to the instance method showAddDeviceDialog.
                showAddDialog(TestDeviceListFragment.this);
            }
        });

        testDeviceListView = view.findViewById(R.id.test_device_list);

        // The rows are built from TestDeviceManager's current list each time the view is created.
        List<ListItem> items = ListItem.createItemsFromProperties(TestDeviceManager.getInstance().getDebugTestDeviceList(), getActivity());
        adapter = new ZenListViewAdapter(items, getContext());
        testDeviceListView.setAdapter(adapter);
    }

    public static void showAddDialog(TestDeviceListFragment testDeviceListFragment) {
        testDeviceListFragment.showAddDeviceDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshStatus(RefreshDebugViewMessage message)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // updateItems swaps in freshly built rows and notifyDataSetChanged redraws them;
                // both steps are needed to show a newly added device.
                adapter.updateItems(ListItem.createItemsFromProperties(TestDeviceManager.getInstance().getDebugTestDeviceList(), getActivity()));
                adapter.notifyDataSetChanged();
            }
        });
    }

    public final void showAddDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), com.velsavan.core.R.style.Theme_AppCompat_Dialog);
        builder.setTitle("Add test device :");
        // The message tells the user to copy the test device ID from the ads SDK's logcat line
        // shown as an example.
        String message = "检查 logcat 输出，以查找像下面这样的消息（向您显示您的设备 ID 以及如何将设备添加为测试设备）\n";
        message += "I/Ads: Use RequestConfiguration.Builder.setTestDeviceIds(Arrays.asList(\"33BE2250B43518CCDA7DE426D04EE231\"))\n";
        message += "to get test ads on this device.\"";
        builder.setMessage(message);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        input.setHint("Copy the test id from log and paste here.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // TextUtils.isEmpty skips only a zero-length entry, so text made only of spaces is
                // still passed on as typed.
                if (!TextUtils.isEmpty(input.getText()))
                {
                    TestDeviceManager.getInstance().addTestDevice(input.getText().toString());
                    // The refresh runs directly here, so the list updates without waiting for an
                    // event.
                    refreshStatus(null);
                }
                // The dialog is dismissed whether or not anything was added.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }
}
