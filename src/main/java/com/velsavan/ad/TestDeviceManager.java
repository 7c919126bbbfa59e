/*
 * Keeps one process-wide set of test device IDs, loaded from the ad preferences when the singleton
 * is first built and written back after every add or remove. The holder class creates the single
 * instance on class load, so AdConfigManager's preferences must be available before getInstance is
 * first called. The debug list wraps each ID with a Remove action that deletes it, saves the set
 * and posts a refresh message so a debug view can redraw.
 */
package com.velsavan.ad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenListProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class TestDeviceManager {

    public static final String AD_KEY_TEST_DEVICE = "ad_test_device";

    /** Test devices, persisted in the ad preferences. **/
    private final Set<String> testDeviceSet;

    public static TestDeviceManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public static class InstanceHolder {
        public static final TestDeviceManager instance = new TestDeviceManager();

        public static TestDeviceManager getInstance() {
            return instance;
        }
    }

    private TestDeviceManager() {
        testDeviceSet = getLocalStoredTestDevices();

        if (testDeviceSet == null || testDeviceSet.isEmpty()) {
            LogTool.d("tortanix", "Test device list is empty.");
        }
    }

    public void addTestDevice(String deviceId) {
        // Locks the set so the change and the save that follows happen together for concurrent
        // callers; adding an ID already present leaves the set unchanged but still saves.
        synchronized (testDeviceSet) {
            testDeviceSet.add(deviceId);
            setLocalStoredTestDevices();
        }
    }

    public void removeTestDevice(String device) {
        synchronized (testDeviceSet) {
            testDeviceSet.remove(device);
            setLocalStoredTestDevices();
        }
    }

    private Set<String> getLocalStoredTestDevices() {
        SharedPreferences preferences = AdConfigManager.getInstance().getAdPreferences();

        // copy, since the set returned by SharedPreferences must not be modified
        return new HashSet<String>(preferences.getStringSet(AD_KEY_TEST_DEVICE, new HashSet<String>()));
    }

    private synchronized void setLocalStoredTestDevices() {
        SharedPreferences.Editor edit = AdConfigManager.getInstance().getAdPreferences().edit();
        if(edit == null) {
            return;
        }
        edit.putStringSet(AD_KEY_TEST_DEVICE, testDeviceSet);
        // commit writes synchronously, so the stored set matches memory when this returns.
        edit.commit();
    }

    /**
     * Builds a fresh list on each call; each closure captures its own device string.
     */
    public List<ZenListProperty> getDebugTestDeviceList() {
        List<ZenListProperty> zenListProperty = new ArrayList<>();
        for(final String device : testDeviceSet) {
            zenListProperty.add(new ZenListProperty(device, "Remove", new ZenCallable<View, Activity>() {
                @Override
                public Object call(View ctx, Activity activity) throws Exception {
                    testDeviceSet.remove(device);
                    setLocalStoredTestDevices();
                    EventBus.getDefault().post(new RefreshDebugViewMessage());
                    return null;
                }
            }));
        }
        return zenListProperty;
    }

    public List<String> getTestDeviceList() {
        // Returns a snapshot copy, so callers cannot change the stored set through it.
        return new ArrayList<>(testDeviceSet);
    }
}
