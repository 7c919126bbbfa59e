package com.brilano.paymentsmall;

/**
 * One payment channel of the app: the class that implements it, and whether it is the selected or
 * the default one.
 */
public class ZenPaymentChannelConfig {
    public String channel_class_name;
    public boolean selected = false;
    public boolean is_default = false;
}
