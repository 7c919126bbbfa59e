package com.brilano.paymentsmall;

/**
 * A purchase as the game receives it: the id it is consumed by, its product, and the store's
 * receipt with its signature.
 */
public interface ZenPaymentPurchaseData
{
    public String getPurchaseId();
    public String getProductId();
    public String getReceipt();
    public String getSignature();
}
