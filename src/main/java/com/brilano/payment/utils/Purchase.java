package com.brilano.payment.utils;

/**
 * A purchase of the user's, as Play Billing gave it, with its item type ("inapp" or "subs").
 */
public class Purchase {
	private final String mItemType;
	private final com.android.billingclient.api.Purchase mPurchase;

	public Purchase(String itemType, com.android.billingclient.api.Purchase purchase) {
		mItemType = itemType;
		mPurchase = purchase;
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mPurchase.getOrderId(); }
	public String getSku() { return mPurchase.getProducts().isEmpty() ? null : mPurchase.getProducts().get(0); }
	public String getToken() { return mPurchase.getPurchaseToken(); }
	public String getOriginalJson() { return mPurchase.getOriginalJson(); }
	public String getSignature() { return mPurchase.getSignature(); }
}
