package com.velsavan.ad.model.bo;

/**
 * A bid for an ad unit; the empty one carries no price.
 */
public class AdBidResponse {
    public final double price;

    private AdBidResponse(double price) {
        this.price = price;
    }

    public static AdBidResponse createEmptyBidResponse() {
        return new AdBidResponse(0);
    }
}
