package com.brilano.payment;

import com.brilano.payment.utils.Purchase;
import com.brilano.paymentsmall.ZenPaymentPurchaseData;

/**
 * A Google Play purchase for the game: its order id is the purchase id that it is consumed by, its
 * receipt the purchase's JSON. With no purchase (a failed flow) every field is null.
 */
public class PurchaseDataGooglePlay implements ZenPaymentPurchaseData {
    private final Purchase m_purchase;

    public PurchaseDataGooglePlay(Purchase purchase) {
        m_purchase = purchase;
    }

    public String getPurchaseId() { return m_purchase == null ? null : m_purchase.getOrderId(); }
    public String getProductId()  { return m_purchase == null ? null : m_purchase.getSku(); }
    public String getReceipt()    { return m_purchase == null ? null : m_purchase.getOriginalJson(); }
    public String getSignature()  { return m_purchase == null ? null : m_purchase.getSignature(); }
}
