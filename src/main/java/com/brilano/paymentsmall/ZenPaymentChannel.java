/*
 * Defines the contract every payment backend implements so the manager can drive it. init hands
 * over the channel's config, the host Activity and the listener that receives results. The store
 * operations only start requests, and their outcomes come back later through that listener. The
 * lifecycle hooks mirror the host Activity's callbacks.
 */
package com.brilano.paymentsmall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface ZenPaymentChannel
{
    public final static String TAG = "zenpaymentchannel";
    
    public void                init(ZenPaymentChannelConfig config, Activity context, ZenPaymentListener listener);
    public ZenPaymentChannelConfig getConfig();

    public String               getPaymentChannelName();
    public void                 requestProducts(final String[] skuArr, final String[] skuSubsArray);
    public void                 purchase(String strSku);
    public void                 getUnverifiedReceiptList();
    public void                 consume(String purchaseId);
    public void                 restore();
    public void                 registerSubscriptionGroup(String groupName, String[] groupSkuArray);

    
    public void                 onCreate(Bundle savedInstanceState);
    public void                 onStart();
    public void                 onStop();
    public void                 onPause();
    public void                 onResume();
    public void                 onDestroy();
    /**
     * Returns true when this channel handled the result; the manager stops offering the result to
     * later channels at the first true.
     */
    public boolean              onActivityResult(int requestCode, int responseCode, Intent intent);
    public void                 onNewIntent(Intent intent);
}
