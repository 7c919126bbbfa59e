/*
 * Exposes configuration keys, default cache settings, channel names, channel weights, placeholder
 * ids and flags as static native getters, so the native library supplies these values rather than
 * the Java code.
 */
package com.brilano.tortanix;

/**
 * Nothing is cached on the Java side: each call crosses into native code, and calling any of these
 * before the native library is loaded throws UnsatisfiedLinkError.
 */
public class ZenConstants {
    public static native String getKeyTryCacheTimes();
    public static native String getKeyDelayToNextCache();
    public static native String getKeyCacheInterval();
    public static native String getKeyCacheRoundNum();
    /**
     * Channels return this as a fallback ad unit id when a subclass supplies none.
     */
    public static native String getInvalidAdUnitId();
    public static native String getInvalidAdmobUnitId();
    public static native String getInvalidFacebookPlacementId();
    public static native String getInvalidAolPlacementId();
    public static native String getAdChannelNameBase();

    public static native String getAdChannelNameInvalid();

    public static native int getDefaultValueTryCacheTimes();
    public static native int getDefaultValueCacheInterval();
    public static native int getDefaultValueDelayToNextCache();
    public static native int getDefaultValueCacheRoundNum();

    public static native String getAdChannelNameAppLovin();
    public static native String getAdChannelNameAdmob();
    public static native String getAdChannelNameFacebook();
    public static native String getAdChannelNameFacebookNativeAd();
    public static native String getAdChannelNameAol();
    public static native String getAdChannelNameAolWithFloors();
    public static native String getAdChannelNameAdmobNoFloor();
    public static native String getAdChannelNameOneFacebookNativeAd();

    public static native int getAdchannelWeightDefault();
    public static native int getAdchannelWeightAppLovin();
    public static native int getAdchannelWeightAdmob();
    public static native int getAdchannelWeightFacebook();
    public static native int getAdchannelWeightFacebookNative();
    public static native int getAdchannelWeightAol();
    public static native int getAdchannelWeightAolWithFloors();
    public static native int getAdchannelWeightAdmobNoFloor();
    public static native int getAdchannelWeightOneFacebookNative();

    public static native String getApplovinUnitId();

    /**
     * ZenNonFloorAdChannelBase compares stored flags against this value to tell whether a show is
     * in progress, so it must not equal a real show flag.
     */
    public static native int getInvalidAdFlag();

    public static native int getBannerAdHeight();

    public static native int getPercentageReportAdTimeMatrics();
}
