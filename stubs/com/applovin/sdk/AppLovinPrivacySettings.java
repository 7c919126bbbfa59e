// Stand-in for the AppLovin SDK, which can't be had here: the privacy settings only store the values
// given to them (null until set).
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static volatile Boolean ageRestrictedUser;
    private static volatile Boolean hasUserConsent;
    private static volatile Boolean doNotSell;

    private AppLovinPrivacySettings() {
    }

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        ageRestrictedUser = value;
    }

    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static Boolean isAgeRestrictedUser() {
        return ageRestrictedUser;
    }

    public static Boolean hasUserConsent() {
        return hasUserConsent;
    }

    public static Boolean isDoNotSell() {
        return doNotSell;
    }
}
