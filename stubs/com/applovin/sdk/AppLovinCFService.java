// Stand-in for the AppLovin SDK, which can't be had here: the consent flow service. Its type is
// DETAILED when the app's raw resource "applovin_settings" enables the consent flow
// (consent_flow_settings.consent_flow_enabled), else UNKNOWN; showing the flow shows nothing and
// reports completion on the main looper (an error when no activity is given).
package com.applovin.sdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import standin.ads.StandInAds;

public final class AppLovinCFService {
    public enum CFType {
        UNKNOWN,
        STANDARD,
        DETAILED
    }

    public interface OnCFCompletionCallback {
        void onFlowCompleted(AppLovinCFError error);
    }

    private final Context context;
    private CFType type;

    AppLovinCFService(Context context) {
        this.context = context;
    }

    public synchronized CFType getCFType() {
        if (type == null) {
            type = consentFlowEnabled() ? CFType.DETAILED : CFType.UNKNOWN;
        }
        return type;
    }

    public void scf(Activity activity, final OnCFCompletionCallback callback) {
        final AppLovinCFError error = activity == null ? new AppLovinCFError("no activity to show the consent flow") : null;
        StandInAds.postToMain(() -> {
            if (callback != null) callback.onFlowCompleted(error);
        });
    }

    private boolean consentFlowEnabled() {
        int id = context.getResources().getIdentifier("applovin_settings", "raw", context.getPackageName());
        if (id == 0) return false;
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            JSONObject flow = json.optJSONObject("consent_flow_settings");
            return flow != null && flow.optBoolean("consent_flow_enabled", false);
        } catch (Exception e) {
            return false;
        }
    }
}
