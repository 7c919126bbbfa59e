/*
 * Holds the shared constants of the ad layer: the log tag, config identifiers, ad type names,
 * partner names that ad units are matched against, lifecycle suffixes, dotted key strings and
 * timing values. Most are final, so their values are fixed at compile time.
 */
package com.velsavan.ad.common;

import java.util.Arrays;
import java.util.List;

public class AdConstant {
    /**
     * Every log call in the Vungle adapter uses this tag, so changing it changes the filter needed
     * to find those messages in the log.
     */
    public static final String TAG = "tortanix";

    public static final long AD_CONFIG_VERSION = 1;
    public static final String AD_CONFIG_TAG = "zenjoy-ads-3.0";

    /**
     * This field is not final, so any code can reassign it at runtime and every later reader sees
     * the new value. It has the same text as AD_PARTNER_DEFAULT, though the two fields are
     * independent.
     */
    public static String AD_PLACEMENT_SLOT_DEFAULT = "default";

    public static final String AD_TYPE_BANNER = "banner";
    public static final String AD_TYPE_NATIVE = "native";
    public static final String AD_TYPE_INTERSTITIAL = "interstitial";
    public static final String AD_TYPE_REWARDED_VIDEO = "rewardedVideo";
    public static final String AD_TYPE_APP_OPEN = "appOpen";

    public static final String AD_PARTNER_DEFAULT = "default";
    public static final String AD_PARTNER_FACEBOOK = "facebook";
    public static final String AD_PARTNER_ADCOLONY = "adcolony";
    public static final String AD_PARTNER_ADMOB = "admob";
    public static final String AD_PARTNER_AMAZON = "amazon";
    public static final String AD_PARTNER_APPLOVIN = "applovin";
    public static final String AD_PARTNER_APPLOVIN_MAX = "applovinMax";
    public static final String AD_PARTNER_BIDDING20 = "facebookbidding20";
    public static final String AD_PARTNER_BYTEDANCE = "bytedance";
    public static final String AD_PARTNER_BYTEDANCE_EXPRESS = "bytedanceExpress";
    public static final String AD_PARTNER_CHARTBOOST = "chartboost";
    public static final String AD_PARTNER_FYBER = "fyber";
    public static final String AD_PARTNER_GOOGLE_AD_MANAGER = "googleAdManager";
    public static final String AD_PARTNER_HELIUM = "helium";
    public static final String AD_PARTNER_INMOBI = "inmobi";
    public static final String AD_PARTNER_IRON_SOURCE = "ironSource";
    public static final String AD_PARTNER_MINTEGRAL = "mintegral";
    public static final String AD_PARTNER_SMAATO = "smaato";
    public static final String AD_PARTNER_UNITY = "unity";
    public static final String AD_PARTNER_VERIZON = "verizon";
    public static final String AD_PARTNER_VERVE = "verve";
    /**
     * PartnerInstanceVungle compares adunit.partner against this value with equals, so "vungle"
     * matches but "Vungle" does not. Changing this value changes which ad units the Vungle adapter
     * accepts and the name it reports.
     */
    public static final String AD_PARTNER_VUNGLE = "vungle";
    public static final String AD_PARTNER_ZENDEBUG = "zendebug";

    /**
     * All seven lifecycle values start with an underscore.
     */
    public static final String AD_LIFE_CYCLE_CLOSED = "_closed";
    public static final String AD_LIFE_CYCLE_CLICKED = "_clicked";
    public static final String AD_LIFE_CYCLE_SHOW = "_show";
    public static final String AD_LIFE_CYCLE_REWARDED = "_rewarded";
    public static final String AD_LIFE_CYCLE_OPENED = "_opened";
    public static final String AD_LIFE_CYCLE_OPEN_FAILED = "_open_failed";
    public static final String AD_LIFE_CYCLE_REVENUE_PAID = "_revenue_paid";

    /**
     * These four keys share the "com.zenad.store." prefix; changing one changes the key that every
     * reader of it looks up.
     */
    public static final String AD_KEY_LOCALSTOREDAPPVERSION = "com.zenad.store.appversion";
    public static final String AD_KEY_LOCALSTOREDSDKVERSION = "com.zenad.store.sdkversion";
    public static final String AD_KEY_LOCALSTOREDCONFIG = "com.zenad.store.config";
    public static final String AD_KEY_NEEDCHECKGOOGLEAGEPOLICY = "com.zenad.store.needcheckgoogleagepolicy";

    /**
     * If read as milliseconds, this equals one hour.
     */
    public static final long AD_VALIDITY_PERIOD_DEFAULT = 3600000L;//3600 * 1000 = 3600000L

    /**
     * The bid timeout of 10000 is one sixth of the 60000 bid interval. Both cache intervals share
     * the bid interval's value.
     */
    public  static final long AD_BID_INTERVAL = 60000L;
    public  static final long AD_BID_TIMEOUT = 10000L;
    public  static final long AD_CACHE_INTERVAL = 60000L;
    public static final long AD_BANNER_CACHE_INTERVAL = 60000L;

    public static final String ZAD_LOCAL_SETTING = "zad_local_setting";

    /**
     * Builds a new fixed-size list on each call in the order banner, appOpen, native,
     * interstitial, rewardedVideo, which is not the declaration order. Calling add or remove on
     * the list throws UnsupportedOperationException. A new AD_TYPE constant is not included unless
     * it is also added to this call.
     */
    public static List<String> getAllAdTypes() {
        return Arrays.asList(AdConstant.AD_TYPE_BANNER, AdConstant.AD_TYPE_APP_OPEN, AdConstant.AD_TYPE_NATIVE, AdConstant.AD_TYPE_INTERSTITIAL, AdConstant.AD_TYPE_REWARDED_VIDEO);
    }
}
