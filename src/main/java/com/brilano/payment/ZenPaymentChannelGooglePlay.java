/*
 * Wraps an in-app billing helper behind the generic payment-channel interface and reports every
 * outcome through the ZenPaymentListener given to init. The expected order is init, then onCreate,
 * which starts the asynchronous helper setup and sets mSetupDone, then requestProducts.
 * requestProducts queues an inventory query whose listener reports products, rebuilds the purchase
 * and subscription maps, and sets mReceivedProducts. purchase and restore refuse to run until that
 * flag is set. IabHelper.IS_USE_V4_BILLING selects whether product data is kept as SkuDetails or
 * ProductDetails, and so which map and which launch call purchase uses.
 */
package com.brilano.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.brilano.payment.utils.IabHelper;
import com.brilano.payment.utils.IabResult;
import com.brilano.payment.utils.Inventory;
import com.brilano.payment.utils.Purchase;
import com.brilano.payment.utils.SkuDetails;
import com.brilano.paymentsmall.ZenPaymentChannelBase;
import com.brilano.paymentsmall.ZenPaymentChannelConfig;
import com.brilano.paymentsmall.ZenPaymentListener;
import com.brilano.paymentsmall.ZenPaymentPurchaseData;
import com.brilano.paymentsmall.ZenPaymentSkuData;
import com.brilano.paymentsmall.utils.ReceiptRecords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZenPaymentChannelGooglePlay extends  ZenPaymentChannelBase
{
	public static String TAG = "ZenPaymentGooglePlay";
	private static String KEY = "YOUR_KEY_HERE";
	
	
	/**
	 * Set by init from a cast, so init needs a ZenPaymentChannelConfigGooglePlay; any other config
	 * type makes the cast throw ClassCastException.
	 */
	protected ZenPaymentChannelConfigGooglePlay m_config;
	protected	String	m_strPublicKey;
	protected	String	m_strAndroidId = null;
	protected Activity m_activity;
	protected ZenPaymentListener m_listener;
	/**
	 * Created with the object, so it is bound to the Looper of the thread that constructs this
	 * channel; requestProducts posts the inventory query through it.
	 */
	protected Handler m_handler=new Handler();
	
	protected ReceiptRecords m_receipts = null;
	
	
	// The helper object
	protected IabHelper mHelper = null;
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 999;
	
	/***********************************************************************************/
	protected	boolean	mSetupDone = false;
	/**
	 * Stays false until an inventory query succeeds; purchase and restore check it before touching
	 * the maps below.
	 */
	protected	boolean	mReceivedProducts = false;
	
	/***********************************************************************************/
	private Map<String, Purchase> skuPurchaseMap = new HashMap<String, Purchase>();
	/**
	 * In-app purchases in the map above are keyed by order id, which is what consume receives.
	 * Subscriptions here are keyed by SKU, so a later purchase of the same SKU overwrites the
	 * earlier one.
	 */
	private Map<String, Purchase> skuSubscriptionMap = new HashMap<String, Purchase>();
	/**
	 * Filled only on the v4 path and only from the last inventory query; purchase reads the item
	 * type and launch details from it.
	 */
	private Map<String, SkuDetails> skuAllMap = new HashMap<String, SkuDetails>();
	/**
	 * The v5 counterpart of skuAllMap, keyed by product id.
	 */
	private Map<String, ProductDetails> productAllMap = new HashMap<String, ProductDetails>();

	/**
	 * Maps each subscription SKU to its group name. purchase uses it to find sibling SKUs that a
	 * new subscription replaces.
	 */
	private Map<String, String> skuSubscriptionGroups = new HashMap<String, String>();
	
	/***********************************************************************************/
	public ZenPaymentChannelGooglePlay() {
		super();

        SetPaymentChannel(10000);
	}

	@Override
	public void init(ZenPaymentChannelConfig config, Activity activity, ZenPaymentListener listener)
	{
		m_config = (ZenPaymentChannelConfigGooglePlay) config;
		m_strPublicKey = m_config.google_public_key;
		m_strAndroidId = m_config.device_id;
		m_activity = activity;
		m_listener = listener;
		m_receipts = new ReceiptRecords(activity, "googleplay_receipts");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "Google Play IAP plugin onCreate");
		
		try
		{
			// The helper needs the public key from init, so onCreate must run after init.
			mHelper = new IabHelper(m_activity, m_strPublicKey);
			
			mHelper.enableDebugLogging(true);

			// Setup finishes asynchronously. On failure mSetupDone stays false, and every later
			// requestProducts reports error 1 without querying.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(IabResult result)
				{
					Log.d(TAG, "onIabSetupFinished: " + result);
					
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.e(TAG, "Problem setting up in-app billing: " + result);
						return;
					}
					
					mSetupDone = true;
					
					Log.d(TAG, "Setup successful. Querying inventory.");
				}
			});
		}
		
		catch (Exception e)
		{
			if(e != null){
				Log.e(TAG, "Error in setup Google InApp Billing: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStart() {}
	
	@Override
	public void onStop() {}

	@Override
	public void onResume() {}

	@Override
	public void onDestroy()
	{
		// Dispose errors are swallowed so teardown always finishes and the field is cleared.
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (Exception ex) {
			}
		}
		mHelper = null;
	}

	@Override
	public void onNewIntent(Intent intent) {}

	@Override
	public void onPause() {}
	
	// Listener that's called when we finish querying the items and  subscriptions we own
	IabHelper.QueryInventoryFinishedListener mRequestProductListener = new IabHelper.QueryInventoryFinishedListener()
	{
		// On failure or a null inventory it reports code 1 with a null list and stops, leaving
		// mReceivedProducts unchanged. On success the flag is set before any mapping.
		@Override
		public void onQueryInventoryFinished(IabResult result, final Inventory inv)
		{
			try{
				Log.d(TAG, "mRequestProductFinished");
				
				// Query failed or no inventory returned
				if (result.isFailure() || inv == null)
				{
					Log.e(TAG, result.toString());
					m_listener.onReceiveProducts(1, null, result.toString());
					return;
				}
				else
				{
					Log.d(TAG, "mRequestProductFinished: mReceivedProducts = true");
					mReceivedProducts = true;
				}
				
				//! products
				List<ZenPaymentSkuData> skuList = new ArrayList<ZenPaymentSkuData>();
				// The flag picks which inventory collection is read; only the matching details map
				// is filled.
				if (IabHelper.IS_USE_V4_BILLING) {
					for (Map.Entry<String, SkuDetails> entry : inv.getAllSkuDetails().entrySet()) {
						Log.d(TAG, "onQueryInventoryFinished: sku:" + entry.getKey());
						SkuDetails skuDetails = entry.getValue();
						skuList.add(new ZenPaymentSkuData(skuDetails.getSku(), skuDetails.getTitle(), skuDetails.getPrice(),
								skuDetails.getIntroductoryPrice(), skuDetails.getDescription()));

						skuAllMap.put(skuDetails.getSku(), skuDetails);
					}
				} else {
					for (Map.Entry<String, ProductDetails> entry : inv.getAllProductDetails().entrySet()) {
						Log.d(TAG, "onQueryInventoryFinished: sku:" + entry.getKey());
						ProductDetails productDetails = entry.getValue();
						String sPrice = "";
						String introPrice = "";
						// In-app items take the one-time offer price. Subscriptions take the first
						// pricing phase of the first offer. Both fields get the same string, and
						// any other type or missing offer leaves both empty.
						if ("inapp".equals(productDetails.getProductType()) && productDetails.getOneTimePurchaseOfferDetails() != null) {
							sPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
							introPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
						} else if ("subs".equals(productDetails.getProductType()) && productDetails.getSubscriptionOfferDetails() != null) {
							sPrice = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases()
									.getPricingPhaseList().get(0).getFormattedPrice();
							introPrice = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases()
									.getPricingPhaseList().get(0).getFormattedPrice();
						}
						skuList.add(new ZenPaymentSkuData(productDetails.getProductId(), productDetails.getTitle(), sPrice,
								introPrice, productDetails.getDescription()));

						productAllMap.put(productDetails.getProductId(), productDetails);
					}
				}

				// Products are reported before the purchase lists, so the listener knows the
				// catalogue when receipts arrive.
				m_listener.onReceiveProducts(0, skuList, "");

				//!subscription and purchase
				List<Purchase> purchaseList = inv.getAllPurchases();

                List<ZenPaymentPurchaseData> l_purchaseList = new ArrayList<ZenPaymentPurchaseData>();
                List<ZenPaymentPurchaseData> l_subscriptionList = new ArrayList<ZenPaymentPurchaseData>();

                // Cleared before rebuilding so entries from an earlier query do not outlive it;
                // each successful query replaces both maps.
                skuSubscriptionMap.clear();
				skuPurchaseMap.clear();
				for(Purchase purchase : purchaseList)
				{
					if(purchase.getItemType().equals("subs"))
                    {
                        l_subscriptionList.add(CreatePurchase(purchase));
						skuSubscriptionMap.put(purchase.getSku(), purchase);
                    }
                    else
                    {
                        l_purchaseList.add(CreatePurchase(purchase));
						skuPurchaseMap.put(purchase.getOrderId(), purchase);
                    }
				}
				
				// Both lists are reported on every successful query, even when empty.
				m_listener.onGetUnverifiedReceiptList(l_purchaseList, "");
				m_listener.onGetSubscriptionList(l_subscriptionList, "");

                Log.d(TAG, "Query inventory finished, inventory has " + purchaseList.size() + " purchases");

			}catch(Exception e)
			{
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(final IabResult result, final Purchase info)
		{
			try{
				// The listener always receives a wrapped purchase, even when info is null on
				// failure.
				Log.i(TAG, "onIabPurchaseFinished result:" + result.isFailure());

				if (result.isFailure())
				{
					int errcode = 1;
					// Maps the helper's response codes onto the listener's error codes: a user
					// cancel (-1005) gives 2, -1011 gives 3, and any other failure gives 1.
					if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
						errcode = 2;
					} else if(result.getResponse() == -1011) {
						errcode = 3;
					}
					m_listener.onPurchaseFinished(errcode, CreatePurchase(info), result.getMessage());
				}
				else
				{
					// The result is reported first, then cached, so a consume by order id after
					// this callback finds the purchase.
					m_listener.onPurchaseFinished(0, CreatePurchase(info), result.getMessage());

                    if(info.getItemType().equals("subs"))
                        skuSubscriptionMap.put(info.getSku(), info);
                    else
                        skuPurchaseMap.put(info.getOrderId(), info);
				}
			} catch(Exception e){
				Log.e(TAG, e.getMessage());
				// Any exception in the callback is reported as code 1 with a wrapper built from
				// null.
				m_listener.onPurchaseFinished(1, CreatePurchase(null), e.getMessage());
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		@Override
		public void onConsumeFinished(final Purchase purchase, IabResult result)
		{
			try {
				// Only in-app purchases leave the cache after a successful consume; subscriptions
				// stay until the next inventory query rebuilds the map.
				if (!result.isSuccess())
				{
					m_listener.onConsume(1, result.getMessage());
				}
				else
				{
					m_listener.onConsume(0, result.getMessage());

                    if(purchase.getItemType().equals("inapp"))
						skuPurchaseMap.remove(purchase.getOrderId());
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	};

	@Override
	public void	restore()
	{
		// Restore replays the cache from the last query rather than asking the store. For example,
		// one subscription and two unconsumed in-app purchases give three onRestore calls,
		// subscriptions first, then onRestoreFinish(0).
		if(mReceivedProducts == false)
		{
			Log.e(TAG, "Not received products");
			m_listener.onRestoreFinish(1);
			return;
		}

        for (Map.Entry<String, Purchase> entry : skuSubscriptionMap.entrySet()) {
            m_listener.onRestore(CreatePurchase(entry.getValue()));
        }

        for (Map.Entry<String, Purchase> entry : skuPurchaseMap.entrySet()) {
            m_listener.onRestore(CreatePurchase(entry.getValue()));
        }

        m_listener.onRestoreFinish(0);
	}

	@Override
	public void requestProducts(final String[] skuArray, final String[] skuSubsArray) {
		Log.d(TAG, "RequestProducts");

		// Rejects the request until the helper's setup callback has succeeded.
		if (!mSetupDone)
		{
			m_listener.onReceiveProducts(1, null, "google play payment is not yet setup done!");
			return;
		}
	
		// At least one in-app SKU is required, even when only subscriptions are wanted.
		if (skuArray == null || skuArray.length == 0){
			m_listener.onReceiveProducts(1, null, "can't get product info");
			return;
		}
		
		// Posted instead of run directly, so the query starts on the handler's thread.
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					List<String> skuArrayList = new ArrayList<String>();
					for(int i=0; i<skuArray.length; i++)
					{
						skuArrayList.add(skuArray[i]);
					}

					List<String> skuSubsArrayList = new ArrayList<String>();
					// A null subscription array asks for in-app products only.
					for(int i=0; skuSubsArray != null && i<skuSubsArray.length; i++)
					{
						skuSubsArrayList.add(skuSubsArray[i]);
					}

					mHelper.queryInventoryAsync(true, skuArrayList, skuSubsArrayList, mRequestProductListener);
				}
				catch(Exception e){
					Log.e(TAG, "Error:" + e.getMessage());
				}
			}
		});
	}

	@Override
	public void registerSubscriptionGroup(String group, String[] skuArray) {
		// A SKU registered again moves to the latest group.
		for (String sku : skuArray) {
			skuSubscriptionGroups.put(sku, group);
		}
	}

	@Override
	public void purchase(String strSku) {
		if(mReceivedProducts == false)
        {
            Log.e(TAG, "Not received products");
			m_listener.onPurchaseFinished(1, CreatePurchase(null), "no available SKU");
            return;
        }

		Log.e(TAG, "Purchase: " + strSku);
		try
		{
			// other SKUs of the same subscription group, replaced by this purchase
			List<String> oldSkuId = null;

			// The SKU must be in the details map from the last query; an unknown SKU throws here
			// and ends in the catch below with code 1.
			String itemType = IabHelper.IS_USE_V4_BILLING ? skuAllMap.get(strSku).getType() : productAllMap.get(strSku).getProductType();
			if(itemType.equals("subs")) {
				// Example: group "g" holds a, b and c, and buying b gives oldSkuId [a, c]. A
				// subscription with no group, or any in-app item, keeps oldSkuId null, so nothing
				// is replaced.
				String group = skuSubscriptionGroups.get(strSku);
				if (group != null) {
					List<String> oldSkus = new ArrayList<>();

					for (Map.Entry<String, String> entry : skuSubscriptionGroups.entrySet()) {
						if (entry.getValue().equals(group)) {
							if (!entry.getKey().equals(strSku)) {
								oldSkus.add(entry.getKey());
							}
						}
					}

					oldSkuId = oldSkus;
				}
			}
			if (oldSkuId != null) {
				Log.e(TAG, "Purchase subscription replace old : " + oldSkuId.toString());
			}

			if (IabHelper.IS_USE_V4_BILLING) {
				// The purchase result arrives through mPurchaseFinishedListener, not through
				// onActivityResult.
				mHelper.launchPurchaseFlowV4(m_activity, skuAllMap.get(strSku), itemType, oldSkuId, RC_REQUEST, mPurchaseFinishedListener,
						"simple_payload");
			} else {
				mHelper.launchPurchaseFlowV5(m_activity, productAllMap.get(strSku), itemType, oldSkuId, RC_REQUEST, mPurchaseFinishedListener,
						"simple_payload");
			}
		}
		catch (Exception e)
		{
			// Any failure while preparing or launching shows a short retry toast and reports code
			// 1.
			Toast.makeText(m_activity, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
			m_listener.onPurchaseFinished(1, CreatePurchase(null), e.getMessage());
		}
	}

	/**
	 * Wraps a possibly null Purchase so listener calls always get purchase data.
	 */
	private ZenPaymentPurchaseData CreatePurchase(Purchase info) {
		return new PurchaseDataGooglePlay(info);
	}

	@Override
	public void consume(String purchaseId) {
		try
		{
			Log.d(TAG, "consume: " + purchaseId);
			// The id is an order id, because in-app purchases are cached by order id; an unknown
			// id is only logged and no listener call is made.
			Purchase purchase = skuPurchaseMap.get(purchaseId);

			if(purchase != null) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else {
				Log.e(TAG, "consume error, can not find purchaseId:" + purchaseId);
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false, so this channel never claims an activity result.
		return false;
	}


	@Override
	public ZenPaymentChannelConfig getConfig() {
		return m_config;
	}


	@Override
	public String getPaymentChannelName() {
		return "GooglePlay";
	}

    /**
     * Does nothing; unverified receipts are delivered by the inventory query listener instead.
     */
    @Override
    public void getUnverifiedReceiptList() {
	}
}
