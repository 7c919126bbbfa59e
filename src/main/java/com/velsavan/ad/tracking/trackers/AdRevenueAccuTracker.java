/*
 * Adds up ad revenue across app runs under one event name and sends a single event once the
 * running total reaches a threshold. The total and the count are stored in the "AdRevenueTrackers"
 * preferences under the event name and under the event name plus "revenueCount". They are loaded
 * in the constructor, rewritten after each addRevenue, and removed after a send.
 */
package com.velsavan.ad.tracking.trackers;

import android.content.Context;

import com.velsavan.core.util.ZenSharedPreferences;

public class AdRevenueAccuTracker extends AdTracker {
    public Context context;
    public double totalRevenue;
    public double revenueThreshold;
    public int revenueCount;

    public AdRevenueAccuTracker(double revenueThreshold, String eventName, Context context) {
        super(eventName);
        this.context = context;
        this.revenueThreshold = revenueThreshold;
        // Must follow super(), which sets eventName, and the context assignment, since both are
        // used to locate the stored keys.
        loadStoredRevenue();
    }

    public void clearStoredRevenue() {
        ZenSharedPreferences sharedPreferences = new ZenSharedPreferences(context.getSharedPreferences("AdRevenueTrackers", Context.MODE_PRIVATE));
        ZenSharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(eventName);
        editor.remove(eventName + "revenueCount");
        editor.commit();
    }

    public AdRevenueAccuTracker addRevenue(double revenue) {
        // The properties carry the running values: a stored total of 0.03 plus 0.02 gives revenue
        // 0.05, with the count one higher.
        revenueCount++;
        totalRevenue += revenue;
        this.properties.addProperty("revenue", totalRevenue);
        this.properties.addProperty("revenueCount", revenueCount);
        saveRevenue();
        return this;
    }

    public void loadStoredRevenue() {
        ZenSharedPreferences sharedPreferences = new ZenSharedPreferences(context.getSharedPreferences("AdRevenueTrackers", Context.MODE_PRIVATE));
        // The current field values serve as defaults, so at construction a missing key yields
        // zero.
        totalRevenue = sharedPreferences.getDouble(eventName, totalRevenue);
        revenueCount = sharedPreferences.getInt(eventName + "revenueCount", revenueCount);
    }

    public void saveRevenue() {
        ZenSharedPreferences sharedPreferences = new ZenSharedPreferences(context.getSharedPreferences("AdRevenueTrackers", Context.MODE_PRIVATE));
        ZenSharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putDouble(eventName, totalRevenue);
        editor.putInt(eventName + "revenueCount", revenueCount);
        editor.commit();
    }

    @Override
    public void send() {
        // With a threshold of 0.1, a total of 0.05 returns without sending or clearing, and a
        // total of exactly 0.1 sends.
        if (totalRevenue < revenueThreshold) {
            return;
        }

        super.send();
        // Only the stored keys are removed; totalRevenue and revenueCount in memory keep their
        // values, so a later addRevenue on this object continues from them.
        clearStoredRevenue();
    }
}
