/*
 * Declares the callbacks a payment channel uses to report purchases, product lists, unverified
 * receipts, consumes, restores and subscriptions, each with a result code, an error message, or
 * both.
 */
package com.brilano.paymentsmall;

import java.util.List;

/**
 * What a payment channel reports back. Result 0 is success.
 */
public interface ZenPaymentListener
{
    public void onPurchaseFinished(int result, ZenPaymentPurchaseData purchaseInfo, String errorMsg);
    public void onReceiveProducts(int result, List<ZenPaymentSkuData> products, String errorMsg);
    public void onGetUnverifiedReceiptList(List<ZenPaymentPurchaseData> purchaseInfos, String errorMsg);
    public void onConsume(int result, String errorMsg);
    public void onRestore(ZenPaymentPurchaseData purchaseInfo);
    public void onRestoreFinish(int result);
    public void onGetSubscriptionList(List<ZenPaymentPurchaseData> subscriptionList, String errorMsg);
}
