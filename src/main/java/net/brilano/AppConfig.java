/*
 * Holds per-build settings: the platform fixed at construction, plus resource ids and service keys
 * in public fields that the caller fills in afterwards. The stored Context resolves the package
 * name and string resources, so getAppName and getFacebookAppId work only once their id fields are
 * set.
 */
package net.brilano;

import android.content.Context;

import java.util.Map;

public class AppConfig {
    public AppConfig(Context context, Platform p) {
        mContext = context;
        mPlatform = p;
    }

    public enum Platform {
        GOOGLE_PLAY,
        AMAZON
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public String getPackageName() {
        return mContext.getPackageName();
    }

    public String getMarketUrl() {
        if (mPlatform == Platform.AMAZON)
            return "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
        else
            return "market://details?id=" + getPackageName();
    }

    public String getAppName() {
        return mContext.getString(appNameResId);
    }

    public String getFacebookAppId() {
        return mContext.getString(facebookAppIdResId);
    }


    // 推送图标
    public int notificationIconId;
    // app图标
    public int iconId;
    public int appNameResId;
    public int facebookAppIdResId;

    public String admobAppId;

    public String chartboostAppSig;
    public String chartboostAppId;

    public String talkingDataId;
    public String flurryId;

    public String supersonicId;

    public String admobRVUnitId;

    public String androidPublicKey;

    public Map<String, String> adjustEventToken;

    private Context mContext;
    private Platform mPlatform;
}
