package com.brilano.payment;

import com.brilano.paymentsmall.ZenPaymentChannelConfig;

/**
 * The Google Play channel, with the app's public key that purchases are checked with.
 */
public class ZenPaymentChannelConfigGooglePlay extends ZenPaymentChannelConfig {
    public String google_public_key;
    public String device_id;

    public ZenPaymentChannelConfigGooglePlay() {
        channel_class_name = "com.brilano.payment.ZenPaymentChannelGooglePlay";
    }
}
