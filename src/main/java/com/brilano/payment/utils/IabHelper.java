/*
 * Wraps a Play Billing client behind callback-style calls. startSetup builds and connects the
 * client that every later call uses, so it must run first, and dispose ends it. An inventory query
 * is a chain of asynchronous steps that fill one shared Inventory and stop at the first failing
 * step. A purchase flow keeps its listener and item type in fields. Whichever of launchBillingFlow
 * or onPurchasesUpdated answers the flow first clears the listener, so each flow is answered once.
 */
package com.brilano.payment.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing over the Play Billing client: setup, inventory queries, purchase flows and
 * consumption, each answered on the UI thread through its listener. A purchase counts only when its
 * signature verifies with the app's public key: one that fails is left out of the inventory and
 * ends its purchase flow with IABHELPER_VERIFICATION_FAILED.
 */
public class IabHelper implements PurchasesUpdatedListener {
	/** true: the billing v4 flow (SkuDetails); false: the v5 flow (ProductDetails). */
	public static final boolean IS_USE_V4_BILLING = false;

	/**
	 * IabResult.isSuccess counts only this code as success. The negative codes below are the
	 * helper's own, carried in the same int as Play's response codes.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Play's product type strings, used both as the query type and as the item type stored on each
	 * Purchase.
	 */
	public static final String ITEM_TYPE_INAPP = BillingClient.ProductType.INAPP;
	public static final String ITEM_TYPE_SUBS = BillingClient.ProductType.SUBS;

	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Activity mActivity;
	private final String mSignatureBase64;
	/**
	 * Null before startSetup and after dispose; every query, flow and consume calls through it.
	 */
	private BillingClient mBillingClient;
	private boolean mDebugLog = false;
	/**
	 * The listener of the purchase flow in progress, or null when none is waiting; a later launch
	 * replaces it.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Stored at launch because onPurchasesUpdated gets no item type from Play and needs one to
	 * build the Purchase it returns.
	 */
	private String mPurchasingItemType;

	public IabHelper(Activity activity, String base64PublicKey) {
		mActivity = activity;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// setListener(this) sends every purchase result to onPurchasesUpdated. The library will
		// not build a client unless pending purchases are enabled.
		mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				// The listener receives Play's own code, so any non-zero code means setup failed.
				boolean ok = result.getResponseCode() == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(result.getResponseCode(),
						ok ? "Setup successful." : "Problem setting up in-app billing: " + result.getDebugMessage()));
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only logged; no listener hears of it.
				logDebug("Billing service disconnected.");
			}
		});
	}

	/**
	 * Clearing the listener makes onPurchasesUpdated ignore any update still to come. With the
	 * client null, later calls need startSetup again.
	 */
	public void dispose() {
		if (mBillingClient != null) {
			mBillingClient.endConnection();
		}
		mBillingClient = null;
		mPurchaseListener = null;
	}

	/**
	 * Queries the owned in-app items and subscriptions, then, when querySkuDetails, the details of
	 * the products named in moreItemSkus and moreSubsSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
		// Shared by every step. A failing step reports null instead, so the listener gets this
		// inventory only when all steps succeeded.
		final Inventory inv = new Inventory();
		// The last step of the chain; it reports OK with whatever the earlier steps put into inv.
		final Runnable finish = new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		};
		// Each step starts the next from its callback, in this order: owned in-app items, then
		// owned subscriptions. Only when querySkuDetails is set do in-app and then subscription
		// product details follow. With querySkuDetails false, the subscription step goes straight
		// to finish.
		queryPurchases(ITEM_TYPE_INAPP, inv, listener, new Runnable() {
			public void run() {
				queryPurchases(ITEM_TYPE_SUBS, inv, listener, !querySkuDetails ? finish : new Runnable() {
					public void run() {
						queryProducts(moreItemSkus, ITEM_TYPE_INAPP, inv, listener, new Runnable() {
							public void run() {
								queryProducts(moreSubsSkus, ITEM_TYPE_SUBS, inv, listener, finish);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * On a non-OK code this step reports the error with a null inventory and never runs next,
	 * which ends the whole chain.
	 */
	private void queryPurchases(final String itemType, final Inventory inv, final QueryInventoryFinishedListener listener, final Runnable next) {
		mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(itemType).build(),
				(result, purchases) -> {
					if (result.getResponseCode() != BILLING_RESPONSE_RESULT_OK) {
						listener.onQueryInventoryFinished(new IabResult(result.getResponseCode(),
								"Error refreshing inventory (querying owned items): " + result.getDebugMessage()), null);
						return;
					}
					// A purchase that fails verification is logged and skipped, but the query
					// still counts as successful.
					for (com.android.billingclient.api.Purchase purchase : purchases) {
						if (verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
							inv.addPurchase(new Purchase(itemType, purchase));
						} else {
							Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + purchase.getOrderId());
						}
					}
					next.run();
				});
	}

	private void queryProducts(List<String> skus, String itemType, final Inventory inv, final QueryInventoryFinishedListener listener, final Runnable next) {
		// A null or empty id list asks Play nothing and moves on, so callers may pass null for
		// either list.
		if (skus == null || skus.isEmpty()) {
			next.run();
			return;
		}
		// One request carries all the ids, each with the same product type.
		List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
		for (String sku : skus) {
			products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(itemType).build());
		}
		mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
				(result, details) -> {
					if (result.getResponseCode() != BILLING_RESPONSE_RESULT_OK) {
						listener.onQueryInventoryFinished(new IabResult(result.getResponseCode(),
								"Error refreshing inventory (querying prices of items): " + result.getDebugMessage()), null);
						return;
					}
					// Each returned product goes into both of Inventory's maps, keyed by its
					// product id.
					for (ProductDetails detail : details) {
						inv.addProductDetails(detail);
					}
					next.run();
				});
	}

	public void launchPurchaseFlowV4(Activity act, SkuDetails skuDetails, String itemType, List<String> oldSkus,
			int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Unwraps the SkuDetails back to the ProductDetails it was made from; the v5 path does all
		// the work.
		launchPurchaseFlowV5(act, skuDetails.getProductDetails(), itemType, oldSkus, requestCode, listener, extraData);
	}

	/**
	 * Starts the Play purchase screen for one product. A subscription that oldSkus names as replaced
	 * and that the user owns is replaced by this one. The flow's ending reaches the listener.
	 */
	public void launchPurchaseFlowV5(final Activity act, final ProductDetails productDetails, final String itemType,
			final List<String> oldSkus, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching purchase flow for " + productDetails.getProductId() + ", extra data: " + extraData);
		// Stored before any asynchronous step, so that a failed launch or the later
		// onPurchasesUpdated can find the listener.
		mPurchaseListener = listener;
		mPurchasingItemType = itemType;
		// With no products to replace, the flow starts at once as a plain purchase.
		if (oldSkus == null || oldSkus.isEmpty()) {
			launchBillingFlow(act, productDetails, null);
			return;
		}
		// Searches the owned subscriptions for one whose products include any of oldSkus, and the
		// first match's token turns the flow into a subscription change. For example, oldSkus
		// ["a"] and an owned subscription with products ["a","b"] give that subscription's token.
		// With no match, the flow starts as a plain purchase.
		mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ITEM_TYPE_SUBS).build(),
				(result, purchases) -> {
					String oldToken = null;
					for (com.android.billingclient.api.Purchase purchase : purchases) {
						if (!Collections.disjoint(purchase.getProducts(), oldSkus)) {
							oldToken = purchase.getPurchaseToken();
							break;
						}
					}
					launchBillingFlow(act, productDetails, oldToken);
				});
	}

	private void launchBillingFlow(Activity act, ProductDetails productDetails, String oldPurchaseToken) {
		BillingFlowParams.ProductDetailsParams.Builder item = BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(productDetails);
		// Only subscriptions carry offer details. The first offer's token is used, since Play
		// needs an offer token to buy a subscription.
		if (productDetails.getSubscriptionOfferDetails() != null) {
			item.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
		}
		BillingFlowParams.Builder flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(item.build()));
		// With an old token, Play treats this purchase as replacing that subscription.
		if (oldPurchaseToken != null) {
			flow.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
					.setOldPurchaseToken(oldPurchaseToken).build());
		}
		BillingResult result = mBillingClient.launchBillingFlow(act, flow.build());
		// A flow that could not start is answered here at once. Clearing the listener first keeps
		// a later onPurchasesUpdated from answering the same flow again.
		if (result.getResponseCode() != BILLING_RESPONSE_RESULT_OK) {
			OnIabPurchaseFinishedListener listener = mPurchaseListener;
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(result.getResponseCode(), "Unable to buy item: " + result.getDebugMessage()), null);
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
		// The listener is taken and cleared before anything else, so each flow gets one answer. An
		// update with nothing waiting, such as after dispose or a repeated update, is only logged.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener == null) {
			logDebug("Purchase update with no purchase flow waiting for it: " + result.getResponseCode());
			return;
		}
		int response = result.getResponseCode();
		// A user cancel becomes the helper's own code, while other failures keep Play's code.
		if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled. " + result.getDebugMessage()), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item: " + result.getDebugMessage()), null);
		} else if (purchases == null || purchases.isEmpty()) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "The purchase came back with no purchase data."), null);
		} else {
			// Only the first purchase of the update is reported.
			com.android.billingclient.api.Purchase purchase = purchases.get(0);
			Purchase info = new Purchase(mPurchasingItemType, purchase);
			if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
				Log.e(TAG, "Purchase signature verification FAILED for order " + purchase.getOrderId());
				// The purchase still goes to the listener along with the failure, so the caller
				// can see which order failed.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for order " + purchase.getOrderId()), info);
				return;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), info);
		}
	}

	/**
	 * Play's code is passed through. The message names the purchase's first product, which is null
	 * for a purchase with none.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build(),
				(result, purchaseToken) -> {
					boolean ok = result.getResponseCode() == BILLING_RESPONSE_RESULT_OK;
					listener.onConsumeFinished(purchase, new IabResult(result.getResponseCode(), ok
							? "Successful consume of sku " + purchase.getSku()
							: "Error consuming sku " + purchase.getSku() + ": " + result.getDebugMessage()));
				});
	}

	/**
	 * True when signature is the app key's SHA1withRSA signature of signedData. With no key, or a
	 * key that is not one, nothing verifies.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// Any missing key, data or signature fails at once, before any crypto runs.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		// The key is decoded on every call. Malformed Base64 or a key that is not RSA throws and
		// lands in the catch, while a signature that does not match makes verify return false.
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signed bytes are the UTF-8 of the purchase JSON exactly as Play sent it, so the
			// JSON must not be reformatted before this check.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase can't be verified: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
