/*
 * Event tracker for a single paid-revenue amount: the event name gets the suffix "_revenue_paid",
 * and setRevenue stores the amount in a field and as the "revenue" property that AdTracker.send
 * delivers.
 */
package com.velsavan.ad.tracking.trackers;

import android.content.Context;

public class AdRevenueTracker extends AdTracker{
    public Context context;
    public double revenue;

    public AdRevenueTracker(String eventName, Context context) {
        super(eventName + "_revenue_paid");
        this.context = context;
        this.revenue = 0;
    }

    @Override
    public void send() {
        super.send();
    }

    public AdRevenueTracker setRevenue(double revenue) {
        this.revenue = revenue;
        this.properties.addProperty("revenue", revenue);
        return this;
    }
}
