/*
 * Static methods that pass calls on to TortaNix, ZenPaymentChannelManager and ZenTrackingManager,
 * and return simple device and locale facts. Payment, sharing, picker, cross-promotion, URL and
 * preference-write calls are wrapped in a Runnable and handed to TortaNix.AsyncRunOnUiThread
 * instead of being run in place. Tracking calls and getters run directly on the caller's thread.
 * The two SKU methods turn JSON array text into String arrays before the Runnable is built, so
 * parse errors stop the request early. The TrackEvent variants without static are instance
 * methods, and the rest are static.
 */
package com.brilano.tortanix;

import android.os.Build;
import android.util.Log;

import com.brilano.crosspromotion.ZenCrossPromotionGameInfo;
import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.brilano.tracking.ZenTrackingManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class ZenSDKJNIBridge {
    /**
     * The only use in this class is the debug line in GetProductsInfo.
     */
    private static String TAG = "TortaNix";

    /**
     * The same value is attached to the login, purchase and level tracking calls below.
     */
    public static String getAndroidId(){
        return TortaNix.getAndroidId();
    }

    /**
     * productId is final so the anonymous Runnable can capture it. No purchase result comes back
     * through this void method.
     */
    public static void Purchase(final String productId) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                ZenPaymentChannelManager.getInstance().purchase(productId);
            }
        });
    }

    /**
     * Both arguments are JSON array text, e.g. skus "[\"a\",\"b\"]" becomes {"a","b"}. Null or
     * empty text becomes a zero-length array, so requestProducts always receives two non-null
     * arrays.
     */
    public static void GetProductsInfo(final String skus, final String skuSubs) {
        Log.d(TAG, "GetProductsInfo, skus:" + skus + " skuSubs:"+skuSubs);

        try {
            JSONArray array;
            if (skus != null && !skus.isEmpty()) {
                array = new JSONArray(skus);
            } else {
                array = new JSONArray();
            }
            final String[] skusArr = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                skusArr[i] = array.getString(i);
            }

            JSONArray array_sub;
            if (skuSubs != null && !skuSubs.isEmpty()) {
                array_sub = new JSONArray(skuSubs);
            } else {
                array_sub = new JSONArray();
            }
            final String[] skuSubsArr = new String[array_sub.length()];
            for (int i = 0; i < array_sub.length(); i++) {
                skuSubsArr[i] = array_sub.getString(i);
            }

            // Both arrays are fully built before posting. If either string fails to parse, the
            // catch below is reached and neither list is requested.
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                public void run() {
                    ZenPaymentChannelManager.getInstance().requestProducts(skusArr, skuSubsArr);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void Consume(final String purchaseId) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                ZenPaymentChannelManager.getInstance().consume(purchaseId);
            }
        });
    }

    /**
     * The list is not returned here, because this method is void.
     */
    public static void GetUnverifiedReceiptList() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                ZenPaymentChannelManager.getInstance().getUnverifiedReceiptList();
            }
        });
    }

    public static void Restore() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                ZenPaymentChannelManager.getInstance().restore();
            }
        });
    }

    /**
     * Unlike GetProductsInfo, there is no null-or-empty fallback here. Text that fails to parse,
     * such as "", lands in the catch and nothing is registered for groupName.
     */
    public static void RegisterSubscriptionGroup(final String groupName, final String groupSkuArray) {
        try {
            JSONArray array = new JSONArray(groupSkuArray);
            final String[] skusArr = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                skusArr[i] = array.getString(i);
            }

            TortaNix.AsyncRunOnUiThread(new Runnable() {
                public void run() {
                    ZenPaymentChannelManager.getInstance().registerSubscriptionGroup(groupName, skusArr);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Pairs the social user id with this device's Android id.
     */
    public static void TrackEventLogin(String socialUserId) {
        ZenTrackingManager.getInstance().onEventSocialLogin(socialUserId, getAndroidId());
    }

    /**
     * socialUserId comes first here but is passed after currency to onEventPurchase. Keep both
     * orders in mind when changing either signature.
     */
    public static void TrackEventPurchase(
            String socialUserId,
            String productId,
            String transactionId,
            float val,
            String currency) {

        ZenTrackingManager.getInstance().onEventPurchase(
                productId,
                transactionId,
                val,
                currency,
                socialUserId,
                getAndroidId());
    }

    public static void TrackEventLevel(String socialUserId, String level) {
        // The argument order is level, then user id, then Android id.
        ZenTrackingManager.getInstance().logLevelAchieveEvent(
                level, socialUserId, getAndroidId());
    }

    public static void TrackEventAdImpression(String adNetwork) {
        ZenTrackingManager.getInstance().logAdImpressionEvent(adNetwork);
    }

    public static void TrackEventAdClick(String adNetwork) {
        ZenTrackingManager.getInstance().logAdClickEvent(adNetwork);
    }

    /**
     * This is an instance method, so the caller needs an object of this class. The class declares
     * no constructor, so the implicit public no-argument one applies.
     */
    public void TrackEventCompleteTutorial(String products, String productId, boolean success) {
        ZenTrackingManager.getInstance().logCompleteTutorialEvent(
                products, productId, success
        );
    }

    public void TrackEventRate(String products, String productId, String contentType, int contentId, float value) {
        ZenTrackingManager.getInstance().logRateEvent(
                products, productId, contentType, contentId, value
        );
    }

    public void TrackEventSpendCredits(String productId, String contentType, String products, float value) {
        ZenTrackingManager.getInstance().logSpendCreditsEvent(
                productId, contentType, products, value
        );
    }

    public void TrackEventStartTrial(String currency, String productType, float value) {
        ZenTrackingManager.getInstance().logStartTrialEvent(
                currency, productType, value
        );
    }

    public void TrackEventSubscribe(String currency, String productType, float value) {
        ZenTrackingManager.getInstance().logSubscribeEvent(
                currency, productType, value
        );
    }

    public void TrackEventUnlockAchievement(String description) {
        ZenTrackingManager.getInstance().logUnlockAchievementEvent(description);
    }

    /**
     * The map is passed through as given, with no copying or filtering.
     */
    public static void TrackEvent(String type, HashMap<String, String> info) {
        ZenTrackingManager.getInstance().onEventCommon(type, info);
    }

    /**
     * Runs directly, without going through AsyncRunOnUiThread.
     */
    private static void setUserProperty(String key, String value) {
        ZenTrackingManager.getInstance().setUserProperty(key, value);
    }

    /**
     * Returns the same Build.MODEL value as getDeviceCode.
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getOsType() {
        return "Android";
    }

    /**
     * Reads the default locale on each call, so it reflects locale changes made at runtime.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Each call returns a new random UUID in its 36-character text form.
     */
    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    public static String getPackageName() {
        return TortaNix.getAppPackageName();
    }

    public static String getIp() {
        return TortaNix.getIp();
    }

    public static String getGaid(){
        return TortaNix.getGaid();
    }

    public static String getAdid(){
        return TortaNix.getAdid();
    }

    /**
     * Locale country code, which is an empty string when the default locale has no country.
     */
    public static String getRegion(){
        return Locale.getDefault().getCountry();
    }

    public static String getDeviceCode() {
        return Build.MODEL;
    }

    /**
     * Maps the default locale to a language id. Examples: zh_CN and bare zh give "chs"; zh_TW and
     * zh_HK give "cht"; ko or kr give "kr"; ja or jp give "jp"; id or in give "in". Any other
     * language, e.g. "en", is returned unchanged.
     */
    public static String getLanguageId() {

        String language   = Locale.getDefault().getLanguage();
        // Comparing against new Locale(...).getLanguage() rather than a literal applies the same
        // Locale normalization to both sides, so "id" and "in" match whichever form the platform
        // reports.
        if (language.equals(new Locale("zh").getLanguage())) {
            String country = Locale.getDefault().getCountry();
            // A zh locale with an empty or other country code, such as SG, falls through to "chs".
            if (country.equals("CN")) {
                language = "chs";
            } else if (country.equals("TW") || country.equals("HK")) {
                language = "cht";
            }
            else {
                language = "chs";
            }
        } else if (language.equals(new Locale("ko").getLanguage()) ||
                language.equals(new Locale("kr").getLanguage())) {
            language = "kr";
        } else if (language.equals(new Locale("ja").getLanguage()) ||
                language.equals(new Locale("jp").getLanguage())) {
            language = "jp";
        } else if (language.equals(new Locale("id").getLanguage()) ||
                language.equals(new Locale("in").getLanguage())) {
            language = "in";
        }
        return language;
    }

    public static ZenPackageInfo FetchPackageInfo() {
        return TortaNix.FetchPackageInfo();
    }

    public static boolean isNetworkConnected(){
        return TortaNix.isNetworkConnected();
    }

    /**
     * The info string is captured and shared only when the Runnable executes.
     */
    private static void share(final String info) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                TortaNix.share(info);
            }
        });
    }

    /**
     * Runs directly, unlike tryAccountPicker, which is deferred.
     */
    private static String getAccounts() {
        return TortaNix.getAccounts();
    }

    private static void tryAccountPicker() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                TortaNix.tryAccountPicker();
            }
        });
    }

    /**
     * The array reference is captured, not copied, so changes the caller makes to it before the
     * Runnable runs are visible to the download.
     */
    private static void downloadAllCrossPromotionImages(final String[] imageUrls) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                TortaNix.downloadAllCrossPromotionImages(imageUrls);
            }
        });
    }

    /**
     * All six arguments are forwarded unchanged and in the same order.
     */
    private static void showCrossPromotionMainGameDialog(final boolean isPopupNeeded, final ZenCrossPromotionGameInfo mainGameInfo, final String rewardDownloadImageUrl, final String downloadImageUrl, final String moreGamesOrGotoButtonName, final String title) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                TortaNix.showCrossPromotionMainGameDialog(isPopupNeeded, mainGameInfo, rewardDownloadImageUrl, downloadImageUrl, moreGamesOrGotoButtonName, title);
            }
        });
    }

    /**
     * The get and set calls both run directly, so a set followed by a get on the same thread sees
     * the new URL as far as this class is concerned.
     */
    public static String GetDeepLinkURL() {
        return TortaNix.GetDeepLinkURL();
    }

    public static void SetDeepLinkURL(String url) {
        TortaNix.SetDeepLinkURL(url);
    }

    /**
     * The games array is captured by reference, like the image URL arrays.
     */
    private static void showCrossPromotionMoreGamesDialog(final ZenCrossPromotionGameInfo[] moreGamesInfos, final String rewardDownloadImageUrl, final String downloadImageUrl, final String moreGamesOrGotoButtonName, final String title, final boolean isCurrentGamePackageNameNil) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                TortaNix.showCrossPromotionMoreGamesDialog(moreGamesInfos, rewardDownloadImageUrl, downloadImageUrl, moreGamesOrGotoButtonName, title, isCurrentGamePackageNameNil);
            }
        });
    }

    public static void tryShowImagePicker(final String imagePath) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                TortaNix.tryShowImagePicker(imagePath);
            }
        });
    }

    /**
     * Reads run directly, while writeToLocalPrefs is only handed to AsyncRunOnUiThread. A read
     * issued right after a write can therefore return the old value unless that helper runs the
     * write before returning.
     */
    private static String readFromLocalPrefs(final String key) {
        return TortaNix.readFromLocalPrefs(key);
    }

    private static void writeToLocalPrefs(final String key, final String value) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                TortaNix.writeToLocalPrefs(key, value);
            }
        });
    }

    /**
     * The URL is forwarded as given, with no parsing or checking here.
     */
    private static void openUrl(final String url) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                TortaNix.openUrl(url);
            }
        });
    }

    /**
     * Same deferral as downloadAllCrossPromotionImages, but routed to
     * TortaNix.downloadSpecificCpImages.
     */
    private static void downloadSpecificCpImages(final String[] imageUrls) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            public void run() {
                TortaNix.downloadSpecificCpImages(imageUrls);
            }
        });
    }
}
