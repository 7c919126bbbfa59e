package com.brilano.paymentsmall;

import android.app.Activity;

import java.util.List;

/**
 * The payment channels to create, the activity they run in, and whether purchasing is enabled.
 */
public class ZenPaymentChannelManagerConfig {
    public Activity context;
    public List<ZenPaymentChannelConfig> channel_configs;
    public boolean enable = false;
}
