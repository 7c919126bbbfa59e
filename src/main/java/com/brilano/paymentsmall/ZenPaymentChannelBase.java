package com.brilano.paymentsmall;

/**
 * Base of the payment channels, with the number that identifies the channel.
 */
public abstract class ZenPaymentChannelBase implements ZenPaymentChannel
{
    protected int m_payment_channel = 0;

    public void SetPaymentChannel(int paymentChannel) {
        m_payment_channel = paymentChannel;
    }
}
