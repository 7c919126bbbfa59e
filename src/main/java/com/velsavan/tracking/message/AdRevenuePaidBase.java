package com.velsavan.tracking.message;

/**
 * Posted on the EventBus each time an ad pays revenue (USD).
 */
public abstract class AdRevenuePaidBase {
    private final double revenue;

    protected AdRevenuePaidBase(double revenue) {
        this.revenue = revenue;
    }

    public double getRevenue() {
        return revenue;
    }
}
