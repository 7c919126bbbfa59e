// Part of the Google Play Billing stand-in (see BillingClient), whose real library can't be had here:
// a product of the stand-in's catalog, stubs/billing/play_products.json.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final JSONObject entry;

    ProductDetails(String productId, JSONObject entry) {
        this.productId = productId;
        this.entry = entry;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return entry.optString("type");
    }

    public String getTitle() {
        return entry.optString("title");
    }

    public String getDescription() {
        return entry.optString("description");
    }

    /** The price of a one-time product; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return entry.has("price") ? new OneTimePurchaseOfferDetails(entry.optString("price")) : null;
    }

    /** A subscription's one offer, its pricing phases in order (a trial, then the renewal price); null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray phases = entry.optJSONArray("phases");
        if (phases == null) return null;
        List<PricingPhase> list = new ArrayList<>();
        for (int i = 0; i < phases.length(); i++) {
            list.add(new PricingPhase(phases.optString(i)));
        }
        // Always exactly one offer whose token is the product id plus ":offer", while a real
        // subscription can list several offers with tokens issued by Play.
        return Collections.singletonList(new SubscriptionOfferDetails(productId + ":offer", new PricingPhases(list)));
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        /**
         * Only the catalog's formatted price string; the real offer also gives the price in micros
         * and the currency code.
         */
        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        /**
         * A phase here holds only its formatted price, not the billing period, recurrence mode or
         * price in micros of the real phase.
         */
        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
