package com.brilano.payment.utils;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * A product in billing v4's terms, read from its ProductDetails: a subscription's price is its
 * renewal price, and its introductory price the first phase before it ("" when there is none).
 */
public class SkuDetails {
	private final ProductDetails mProductDetails;

	SkuDetails(ProductDetails productDetails) {
		mProductDetails = productDetails;
	}

	ProductDetails getProductDetails() { return mProductDetails; }
	public String getSku() { return mProductDetails.getProductId(); }
	public String getType() { return mProductDetails.getProductType(); }
	public String getTitle() { return mProductDetails.getTitle(); }
	public String getDescription() { return mProductDetails.getDescription(); }

	public String getPrice() {
		List<ProductDetails.PricingPhase> phases = getPricingPhases();
		if (phases == null) {
			return mProductDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
		}
		return phases.get(phases.size() - 1).getFormattedPrice();
	}

	public String getIntroductoryPrice() {
		List<ProductDetails.PricingPhase> phases = getPricingPhases();
		return phases == null || phases.size() < 2 ? "" : phases.get(0).getFormattedPrice();
	}

	private List<ProductDetails.PricingPhase> getPricingPhases() {
		if (mProductDetails.getSubscriptionOfferDetails() == null) {
			return null;
		}
		return mProductDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
	}
}
