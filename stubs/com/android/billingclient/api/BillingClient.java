// Stand-in for the Google Play Billing client (com.android.billingclient), whose library and Play
// Store service can't be had here. It answers unpaid: products come from the catalog
// stubs/billing/play_products.json (class path billing/play_products.json), a purchase flow ends as
// USER_CANCELED with nothing paid, so nothing is owned to restore or consume. Only a test may hand it
// a PurchaseScreen that pays; what that screen pays for is then owned until it is consumed or
// replaced. Every answer comes on the main looper, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The Play purchase screen: the purchase that the user paid for, or null when none was paid. */
    public interface PurchaseScreen {
        Purchase pay(ProductDetails product, String oldPurchaseToken);
    }

    private static final String CATALOG = "billing/play_products.json";
    /** What the user owns, by purchase token. */
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    private static PurchaseScreen purchaseScreen = null;
    private static JSONObject catalog;

    private static final class Owned {
        final String productType;
        final Purchase purchase;

        Owned(String productType, Purchase purchase) {
            this.productType = productType;
            this.purchase = purchase;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static void setPurchaseScreen(PurchaseScreen screen) {
        purchaseScreen = screen;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; a real client built without this call fails in build() with
         * IllegalArgumentException.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No checks here, unlike the real build(), which throws IllegalArgumentException when no
         * PurchasesUpdatedListener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always connects at once with OK and never calls onBillingServiceDisconnected, where the real
     * client binds to the Play Store service, which can fail or drop later.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers OK even before startConnection or after endConnection, unlike the real client, which
     * answers SERVICE_DISCONNECTED when not connected.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        JSONObject products = loadCatalog();
        for (QueryProductDetailsParams.Product product : params.productList) {
            JSONObject entry = products.optJSONObject(product.productId);
            if (entry != null && entry.optString("type").equals(product.productType)) {
                found.add(new ProductDetails(product.productId, entry));
            }
        }
        answer(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * Like the product query, this answers OK without checking the connection. Owned items live in
     * one static map shared by every client, not in the user's Play account.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (Owned item : owned.values()) {
                if (params.productType.equals(item.productType)) {
                    purchases.add(item.purchase);
                }
            }
        }
        answer(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    /** Shows the purchase screen; its ending reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
        }
        // Only the first product is bought and its offer token is never read, while the real
        // client handles every product in the list. The activity is not used.
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        String oldToken = params.subscriptionUpdateParams == null ? null : params.subscriptionUpdateParams.oldPurchaseToken;
        BillingResult ending;
        List<Purchase> purchases = null;
        if (ProductType.INAPP.equals(product.getProductType()) && owns(product.getProductId())) {
            ending = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        } else {
            Purchase paid = purchaseScreen == null ? null : purchaseScreen.pay(product, oldToken);
            if (paid == null) {
                ending = new BillingResult(BillingResponseCode.USER_CANCELED, "Ended unpaid: this billing stand-in takes no payment");
            } else {
                synchronized (owned) {
                    if (oldToken != null) {
                        owned.remove(oldToken);
                    }
                    owned.put(paid.getPurchaseToken(), new Owned(product.getProductType(), paid));
                }
                ending = new BillingResult(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(paid);
            }
        }
        final BillingResult flowEnding = ending;
        final List<Purchase> flowPurchases = purchases;
        answer(() -> purchasesUpdatedListener.onPurchasesUpdated(flowEnding, flowPurchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Like the queries, this answers without checking the connection, where the real client
     * reports SERVICE_DISCONNECTED.
     */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        final boolean consumed;
        synchronized (owned) {
            Owned item = owned.get(token);
            consumed = item != null && ProductType.INAPP.equals(item.productType);
            if (consumed) {
                owned.remove(token);
            }
        }
        answer(() -> listener.onConsumeResponse(consumed ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned"), token));
    }

    private boolean owns(String productId) {
        synchronized (owned) {
            for (Owned item : owned.values()) {
                if (item.purchase.getProducts().contains(productId)) return true;
            }
        }
        return false;
    }

    private void answer(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static synchronized JSONObject loadCatalog() {
        if (catalog != null) return catalog;
        try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOG)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            catalog = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("The billing catalog " + CATALOG + " can't be read", e);
        }
        return catalog;
    }
}
