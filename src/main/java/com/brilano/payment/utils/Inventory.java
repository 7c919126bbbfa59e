/*
 * Collects one query's results as IabHelper's steps add them; callers outside the package only
 * read.
 */
package com.brilano.payment.utils;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the details of the products asked for, and the user's verified
 * purchases.
 */
public class Inventory {
	/**
	 * Both maps are keyed by product id, kept in insertion order and filled together, so they hold
	 * the same ids.
	 */
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, ProductDetails> mProductMap = new LinkedHashMap<String, ProductDetails>();
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public Map<String, SkuDetails> getAllSkuDetails() { return mSkuMap; }
	public Map<String, ProductDetails> getAllProductDetails() { return mProductMap; }
	/**
	 * A copy, unlike the maps, which are returned live.
	 */
	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchases); }

	void addProductDetails(ProductDetails details) {
		// A repeated product id replaces its earlier entry in both maps.
		mProductMap.put(details.getProductId(), details);
		mSkuMap.put(details.getProductId(), new SkuDetails(details));
	}

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}
}
