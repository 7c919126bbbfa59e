/*
 * Posts the package name, platform, user and adjust ids, and an SDK version as JSON to the
 * get_user_profile endpoint, and maps the reply onto TKUserProfile with Gson. loadUserProfile
 * waits for the synchronous HTTP result on the calling thread and returns null when neither id is
 * set or the server sends nothing back.
 */
package com.velsavan.tracking.manager.userprofile;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.tracking.manager.internal.TKNetworkUtils;

import java.util.List;

public class TKUserProfileReader {
    private static boolean isSent = false;
    Context context;
    public TKUserProfileReader(Context context) {
        this.context = context;
    }

    private String getUserProfileUrl() {
        return TKNetworkUtils.getBaseUrl() + "get_user_profile";
    }

    public TKUserProfile loadUserProfile() {
        String userId = ZenRuntimeProperties.getUserId();
        String adjustId = ZenRuntimeProperties.getAdjustId();
        // Both ids must be non-null, because length is called on each. The request goes ahead if
        // at least one id is non-empty, so the other id may be sent as an empty string.
        if (userId.length() == 0 && adjustId.length() == 0) {
            LogTool.w("tortanix", "None of userId or adjustId is ready, skip load userprofile.");
            return null;
        }

        JsonObject data = new JsonObject();
        data.addProperty("packageName", context.getPackageName());
        data.addProperty("platform", "android");
        data.addProperty("userId", ZenRuntimeProperties.getUserId());
        data.addProperty("adjustId", ZenRuntimeProperties.getAdjustId());
        data.addProperty("sdkVersion", "5.38.10");

        String resp = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, data.toString(), getUserProfileUrl());
        // Only a null or empty body counts as failure. Any other body is parsed below, and a
        // non-object reply throws.
        if (resp == null || resp.length() == 0) {
            LogTool.e("tortanix", "Failed to get resp from server: " + getUserProfileUrl());
            return null;
        }

        JsonObject jsonResponse = new JsonParser().parse(resp).getAsJsonObject();
        // The result can still carry an error code, so callers should check isValid before using
        // payback or events.
        return TKUserProfile.fromJson(jsonResponse);
    }

    public static class TKEventTrigger {
        public String event_name;
        public boolean only_once; // 是否只觸發一次
    }

    public static class TKUserProfile {
        public String err_code;

        public boolean payback;

        public List<TKEventTrigger> events;

        public boolean isValid() {
            // This is an exact, case-sensitive match against "OK", and a missing err_code is
            // treated as invalid.
            return err_code != null && err_code.equals("OK");
        }

        @Override
        public String toString() {
            return "TKUserProfile{" +
                    "err_code='" + err_code + '\'' +
                    ", payback=" + payback +
                    ", events=" + events +
                    '}';
        }

        /**
         * Unknown JSON keys are ignored. Missing booleans default to false and a missing events
         * list stays null.
         */
        public static TKUserProfile fromJson(JsonObject jsonObject) {
            return new Gson().fromJson(jsonObject, TKUserProfile.class);
        }

    }

}
