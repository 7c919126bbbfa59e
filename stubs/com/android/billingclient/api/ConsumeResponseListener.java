// Part of the Google Play Billing stand-in (see BillingClient), whose real library can't be had here.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
