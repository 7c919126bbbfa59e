/*
 * Manages the app's privacy-policy consent. It loads stored consent and policy state from
 * SharedPreferences and asks a server in the background for the current policy URL, the policy
 * version and the user's country and region. It then decides whether a GDPR or CCPA dialog is due
 * and records acceptance. initUserConsent must run first: it creates the shared LocationReader and
 * fills the fields that every prompt method reads. Changes are written back to the same
 * preferences and announced as ZenEvents on the default EventBus. getProperties builds a testing
 * list whose actions swap in fixed-location readers and drive the same flows.
 */
package com.velsavan.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safedk.android.utils.Logger;
import com.velsavan.core.config.ServerInfo;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.core.ui.ZenListProperty;
import com.velsavan.core.ui.ZenWebViewActivity;
import com.velsavan.core.util.DeviceTool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Fields are written both from the executor thread running the server check and from the main
 * thread. The status and location writes go through methods synchronized on this object or on the
 * LocationReader.
 */
public class ZenUserConsent {
    private static final String TAG = "tortanix";

    /**
     * These keys persist consent and policy state in the preferences file. The two public keys
     * hold the server-reported country and region.
     */
    private final static String ZEN_GOT_USER_CONSENT_KEY = "com.velsavan.core.got.user.consent";
    private final static String ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL = "com.velsavan.core.got.user.consent.privacy.policy.url";
    private final static String ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_VERSION = "com.velsavan.core.got.user.consent.privacy.policy.version";
    private final static String ZEN_CURRENT_PRIVACY_POLICY_URL = "com.velsavan.core.current.privacy.policy.url";
    private final static String ZEN_CURRENT_PRIVACY_POLICY_VERSION = "com.velsavan.core.current.privacy.policy.version";
    public final static String ZEN_GOT_USER_COUNTRY = "com.velsavan.core.got.user.country";
    public final static String ZEN_GOT_USER_REGION = "com.velsavan.core.got.user.region";
    private final static String ZEN_GOT_USER_CONSENT_TYPE_KEY = "com.velsavan.core.got.user.consent.type";

    /**
     * Compared with LocationReader.getCountryRegion(), which joins country and region with a
     * hyphen, so country US with region CA matches.
     */
    private final static String CALIFORNIA_REGION_CODE = "US-CA";

    public static final String CONSENT_TYPE_GDPR = "gdpr";
    public static final String CONSENT_TYPE_CCPA = "ccpa";

    /**
     * Persisted consent state, loaded by initUserConsent and written by setGotUserConsentWithUrl.
     * consentedPrivacyPolicyVersion is loaded only when hasGotUserConsent is true; otherwise it
     * keeps the int default 0.
     */
    private boolean hasGotUserConsent;
    private String consentType;
    private String consentedPrivacyPolicyUrl;
    private int consentedPrivacyPolicyVersion;

    /**
     * The policy as last known: taken from preferences at init, then from the server reply.
     * shouldPromptUserConsent compares this version against the consented one.
     */
    private String privacyPolicyUrl;
    private int privacyPolicyVersion;
    /**
     * Held weakly so this object does not keep the Context alive. It stays null until
     * initUserConsent runs, which is how getProperties detects that setup has not happened.
     */
    WeakReference<Context> context;
    SharedPreferences preferences;
    /**
     * Normally the process-wide LocationReader singleton, but the testing actions in getProperties
     * can replace it with a fixed-answer subclass. A null value means initUserConsent has not run,
     * which promptUserConsent checks first.
     */
    LocationReader locationReader = null;
    boolean isProduction;
    /**
     * Set by promptUserConsentImmediately and kept afterwards. The dialog's dismiss listener
     * reports ConsentDone to whichever listener was stored last.
     */
    private ZenUserConsentProgressListener progressListener;
    /**
     * Cached result of decideUserConsentType. Only clearUserConsent resets it to Undetermined.
     */
    ConsentType consentToBeShown = ConsentType.Undetermined;

    public LocationReader getLocationReader() { return locationReader; }

    /**
     * Undetermined means not computed yet; None means no dialog applies to this location.
     */
    public enum ConsentType {
        Undetermined,
        None,
        GDPR,
        CCPA
    }

    /**
     * Convenience overload that uses the private preferences file named zencore_pref.
     */
    public void initUserConsent(final Context context, final boolean isProduction) {
        initUserConsent(context, context.getSharedPreferences("zencore_pref", Context.MODE_PRIVATE), isProduction);
    }

    /**
     * Must run before any prompt method. It loads state, seeds the reader with the last stored
     * location, then starts the server check. The order matters: setCountryRegion marks the reader
     * Done, and checkPrivacyStatus at once replaces that with Checking until the server answers.
     */
    public void initUserConsent(final Context context, final SharedPreferences preferences, final boolean isProduction) {
        locationReader = LocationReader.getInstance(context);
        this.context = new WeakReference<>(context);
        this.isProduction = isProduction;
        this.preferences = preferences;

        this.hasGotUserConsent = preferences.getBoolean(ZEN_GOT_USER_CONSENT_KEY, false);
        this.consentType = preferences.getString(ZEN_GOT_USER_CONSENT_TYPE_KEY, "");
        // Consented URL and version are only meaningful after an acceptance was stored.
        if (this.hasGotUserConsent) {
            this.consentedPrivacyPolicyUrl = preferences.getString(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL, "");
            this.consentedPrivacyPolicyVersion = preferences.getInt(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_VERSION, 1);
        }
        // When nothing was stored, this falls back to a built-in policy URL and version 1. Because
        // the URL is then non-empty, a first-run prompt is possible before the server replies.
        this.privacyPolicyUrl = preferences.getString(ZEN_CURRENT_PRIVACY_POLICY_URL, "https://www.gamestudio.example/privacy-policy");
        this.privacyPolicyVersion = preferences.getInt(ZEN_CURRENT_PRIVACY_POLICY_VERSION, 1);
        // Country and region come from an earlier server reply. On a first run both are empty, so
        // getCountryRegion yields "-".
        this.locationReader.setCountryRegion(preferences.getString(ZEN_GOT_USER_COUNTRY, ""), preferences.getString(ZEN_GOT_USER_REGION, ""));

        checkPrivacyStatus();

        LogTool.i(TAG, "initUserConsent hasGotConsent: %s currentLocationReaderValue: %s", hasGotUserConsent ? "true" : "false", locationReader.getCountryRegion());
    }

    /**
     * Runs on the executor thread during the server check. It updates memory first and persists
     * with apply(). A failed write is only logged, and the change event is still posted.
     */
    synchronized void setPrivacyUrlAndVersion(String url, int version) {
        this.privacyPolicyUrl = url;
        this.privacyPolicyVersion = version;

        try {
            preferences.edit()
                    .putString(ZEN_CURRENT_PRIVACY_POLICY_URL, url)
                    .putInt(ZEN_CURRENT_PRIVACY_POLICY_VERSION, version).apply();
        } catch (Exception e) {
            LogTool.e(TAG, e.getLocalizedMessage());
        }

        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
    }


    public boolean getHasGotUserConsent() { return this.hasGotUserConsent; }

    public String getConsentType() { return this.consentType; }

    /**
     * The production or beta host is chosen by isProduction, but a non-null
     * ServerInfo.getServerBase() overrides both. The endpoint path is appended to whichever host
     * wins.
     */
    private String getPrivacyApiUrl() {
        String server = "https://api.example";
        if (!this.isProduction) {
            server = "https://api-beta.example";
        }
        String base = ServerInfo.getServerBase();
        if (null != base) {
            server = base;
        }
        return server + "/get_privacy";
    }

    /**
     * Marks the reader Failed without touching the stored country and region, so earlier location
     * data stays readable. A promptUserConsent poll that sees Failed gives up.
     */
    void setCheckPrivacyStatusFailed(String failMessage) {
        synchronized (this) {
            locationReader.setStatus(CHECK_PRIVACY_STATUS.Failed);
        }

        LogTool.e(TAG, "check privacy policy status failed: %s", failMessage);
        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
    }

    /**
     * Success end of the server check. setCountryRegion also marks the reader Done, and country
     * and region are persisted for the next launch. The lock keeps these fields consistent with
     * setPrivacyUrlAndVersion; the event is posted outside the lock.
     */
    void setCheckPrivacyStatusSucceed(String countryCode, String region, String privacyUrl, int version) {
        synchronized (this) {
            this.privacyPolicyUrl = privacyUrl;
            this.privacyPolicyVersion = version;

            locationReader.setCountryRegion(countryCode, region);

            preferences.edit().putString(ZEN_GOT_USER_COUNTRY, countryCode)
                    .putString(ZEN_GOT_USER_REGION, region).apply();

            LogTool.i(TAG, "privacy policy url updated: %s:%d, location info updated: %s", privacyUrl, version, locationReader.getCountryRegion());
        }
        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));

    }

    /**
     * The status becomes Checking synchronously, before the task is queued, so a caller polling
     * right after this call does not see the Done left by initUserConsent. The background task
     * ends in setCheckPrivacyStatusFailed or setCheckPrivacyStatusSucceed on each of its paths.
     */
    void checkPrivacyStatus() {
        locationReader.setStatus(CHECK_PRIVACY_STATUS.Checking);

        ZenApp.INSTANCE.getExecutorService().submit(() -> {
            String countryCode = "";
            String region = "";

            JsonObject obj = new JsonObject();
            try {
                obj.addProperty("sdk_version", "5.38.10");
                obj.addProperty("platform", "android");
                obj.addProperty("gameVersion", ZenApp.INSTANCE.getAppVersion());
                // If the weakly held Context is gone, get() returns null, and the
                // NullPointerException is reported as a failure by the outer catch.
                obj.addProperty("packageName", this.context.get().getPackageName());

                final String responseStr = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, obj.toString(), getPrivacyApiUrl());
                if (null == responseStr || responseStr.isEmpty()) {
                    setCheckPrivacyStatusFailed("failed to get server response");
                    return;
                }

                // JsonObject.get returns null for an absent member. A reply without enable
                // therefore throws a NullPointerException, and the outer catch counts it as a
                // failure, just like enable=false.
                JsonObject resultObj = JsonParser.parseString(responseStr).getAsJsonObject();
                boolean enable = resultObj.get("enable").getAsBoolean();
                if (!enable) {
                    setCheckPrivacyStatusFailed("check privacy status function is closed by server.");
                    return;
                }

                // The version is optional; a missing or non-numeric version keeps the default of
                // 1.
                int privacyVersion = 1;
                try {
                    privacyVersion = resultObj.get("version").getAsInt();
                } catch (Exception e) {
                    LogTool.e(TAG, "privacyVersion not exist, use default value 1." + e.getLocalizedMessage());
                }
                // Unlike the version, privacy_url is required. An empty value fails the check, and
                // a missing one fails it through the outer catch.
                String privacyUrl = resultObj.get("privacy_url").getAsString();
                if (null == privacyUrl || privacyUrl.isEmpty()) {
                    setCheckPrivacyStatusFailed("invalid server response");
                    return;
                }

                // The policy is stored before location parsing, so a reply without country or
                // region still updates the URL and version.
                setPrivacyUrlAndVersion(privacyUrl, privacyVersion);

                // If country parses but region is missing, countryCode keeps its value and region
                // stays empty, so US alone gives "US-". If both are missing, the result is "-".
                try {
                    countryCode = resultObj.get("country").getAsString();
                    region = resultObj.get("region").getAsString();
                } catch (Exception e) {
                    LogTool.e(TAG, e.getLocalizedMessage());
                }

                setCheckPrivacyStatusSucceed(countryCode, region, privacyUrl, privacyVersion);

            } catch (Exception e) {
                // Any exception, including a JSON parse error, lands here and marks the check
                // Failed.
                LogTool.d(TAG, "Got exception when sending req " + obj + " to url: " + getPrivacyApiUrl());
                e.printStackTrace();
                setCheckPrivacyStatusFailed(e.getMessage());
            }
        });
    }

    /**
     * The cases are checked in order: no policy URL gives false; the alternate consent-flow flag
     * gives false; otherwise the result is true when consent was never given or the current
     * version is newer. Example: consented version 1 and server version 2 give true, which leads
     * to the policy-update dialog.
     */
    public boolean shouldPromptUserConsent() {

        if ((null == this.privacyPolicyUrl) || (this.privacyPolicyUrl.isEmpty())) {
            return false;
        }

        if (ZenApp.INSTANCE.isUseALConsentFlow()) {
            Log.d(TAG, "shouldPromptUserConsent: skip for using AL consent flow");
            return false;
        }

        return !hasGotUserConsent || (privacyPolicyVersion > consentedPrivacyPolicyVersion);
    }

    /**
     * The type is decided once from the current reader: EU wins over California, and anything else
     * becomes None. isInUSCA needs the exact "US-CA" pair, so a decision made before the server
     * reported a region is None and stays None until clearUserConsent.
     */
    ConsentType decideUserConsentType() {
        if (consentToBeShown != ConsentType.Undetermined) {
            return consentToBeShown;
        }

        consentToBeShown = ConsentType.None;
        if (null != locationReader) {
            if (locationReader.isInEU()) {
                consentToBeShown = ConsentType.GDPR;
            } else if (locationReader.isInUSCA()) {
                consentToBeShown = ConsentType.CCPA;
            }
        }

        LogTool.i("decidedUserConsentType: " + consentToBeShown);
        return consentToBeShown;
    }

    /**
     * True only when a prompt is due and the cached type is GDPR or CCPA. These are the cases in
     * which promptUserConsentImmediatelyImpl opens a dialog, given a non-null activity.
     */
    public boolean isUserConsentWillShowImmediately() {
        ConsentType decidedType = decideUserConsentType();

        return (shouldPromptUserConsent() &&
                (decidedType == ConsentType.GDPR || decidedType == ConsentType.CCPA));
    }

    /**
     * Forgets consent in memory and in preferences, and resets the cached type so the next
     * decision rereads the location. The current policy URL and version are kept.
     */
    void clearUserConsent() {
        this.hasGotUserConsent = false;
        this.consentToBeShown = ConsentType.Undetermined;
        this.consentedPrivacyPolicyUrl = null;
        this.consentedPrivacyPolicyVersion = 0;

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(ZEN_GOT_USER_CONSENT_KEY);
            editor.remove(ZEN_GOT_USER_CONSENT_TYPE_KEY);
            editor.remove(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL);
            editor.remove(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_VERSION);
            editor.apply();
        }

        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
    }

    /**
     * Returns an empty list before initUserConsent. Plain entries show values read at call time,
     * so the list must be rebuilt to reflect changes. Button entries run their lambda with the
     * activity as a, and each returns null.
     */
    public List<ZenListProperty> getProperties() {
        List<ZenListProperty> list = new ArrayList<>();
        if (null == this.context) {
            return list;
        }

        list.add(new ZenListProperty("Country-Region", locationReader.getCountryRegion()));
        list.add(new ZenListProperty("isInEU", locationReader.isInEU() ? "Yes" : "No"));
        list.add(new ZenListProperty("isInUS", locationReader.isInUS() ? "Yes" : "No"));

        // Picking an item replaces the locationReader field that every later consent decision
        // reads.
        list.add(new ZenListProperty("ChangeLocationReader", "Can change to EU | USCA for testing. (QA only)", "Change", (v, a) -> {
            final String[] items = {"Location by Device & Server", "Location always USCA", "Location always EU", "Location in checking..."};
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(a, R.style.Theme_AppCompat_Dialog);
            mBuilder.setTitle("Pick a location provider:");
            mBuilder.setItems(items, (dialogInterface, i) -> {
                switch (i) {
                    case 0:
                        // Restores the singleton together with whatever status and location it
                        // already held.
                        locationReader = LocationReader.getInstance(context.get());
                        break;
                    case 1:
                        // Each fixed reader reports its own status: the USCA reader always reports
                        // Done, the Checking reader always reports Checking, and the EU reader
                        // starts at Init.
                        locationReader = new LocationReaderUSCA(context.get());
                        break;
                    case 2:
                        locationReader = new LocationReaderEU(context.get());
                        break;
                    case 3:
                        locationReader = new LocationReaderChecking(context.get());
                        break;
                }

                // consentToBeShown is not reset here, so an already decided type stays until
                // clearUserConsent.
                EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
            });
            mBuilder.show();
            return null;
        }));

        list.add(new ZenListProperty("checkPrivacyStatus", "manually check privacy policy status from server.", "Check", (v, a) -> {
            checkPrivacyStatus();
            return null;
        }));

        list.add(new ZenListProperty("hasGotUserConsent", String.valueOf(hasGotUserConsent), "Clear", (v, a) -> {
            clearUserConsent();
            return null;
        }));

        // Marks consent as given for the entered URL and version without showing a dialog. The
        // version text is passed to Integer.parseInt.
        list.add(new ZenListProperty("setHasGotUserConsentWithUrl", "directly set consented url", "Set", (v, a) -> {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(a, R.style.Theme_AppCompat_Dialog);
            mBuilder.setTitle("User has consented with url: ");

            LinearLayout layout = new LinearLayout(a);
            layout.setOrientation(LinearLayout.VERTICAL);

            // consented privacy policy url input
            EditText input = new EditText(a);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            layout.addView(input);

            // consented privacy policy version input
            EditText inputVersion = new EditText(a);
            inputVersion.setHint("privacy policy version");
            inputVersion.setText("1");
            layout.addView(inputVersion);

            mBuilder.setView(layout);

            mBuilder.setPositiveButton("OK", (dialogInterface, i) -> {
                setGotUserConsentWithUrl(input.getText().toString(), Integer.parseInt(inputVersion.getText().toString()));
            });
            mBuilder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.cancel());
            mBuilder.show();

            return null;
        }));

        list.add(new ZenListProperty("consentedPrivacyPolicyUrl", consentedPrivacyPolicyUrl));
        list.add(new ZenListProperty("consentedPrivacyPolicyVersion", String.valueOf(consentedPrivacyPolicyVersion)));
        list.add(new ZenListProperty("privacyPolicyUrl", privacyPolicyUrl));
        list.add(new ZenListProperty("privacyPolicyVersion", String.valueOf(privacyPolicyVersion)));

        list.add(new ZenListProperty("checkUserConsentWillShowImmediately", "检查是否即将弹出Consent弹版", "check", (v, a) -> {
            boolean willShow = isUserConsentWillShowImmediately();
            AlertDialog.Builder builder = new AlertDialog.Builder(a);
            builder.setTitle("isUserConsentWillShowImmediately");
            builder.setMessage(willShow ? "true" : "false");
            // Goes straight to promptUserConsentImmediatelyImpl, so no progress listener is stored
            // for this test prompt.
            builder.setPositiveButton("Prompt", (dialog, which) -> ZenUserConsent.this.promptUserConsentImmediatelyImpl(a, new ZenUserConsentListener() {
                @Override
                public void onUserConsentAccepted() {
                    // user has accepted the consent
                    LogTool.i("promptUserConsentImmediately.ZenUserConsentListener.onUserConsentAccepted");
                }

                @Override
                public void onUserConsentPromptedResult(boolean promptResult) {
                    // user consent has been prompted or returned.
                    LogTool.i("promptUserConsentImmediately.ZenUserConsentListener.onUserConsentPromptedResult");
                }
            }));
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

            return null;
        }));

        // Runs the region-aware path: EU gets the GDPR dialog, and US waits for the server region
        // before showing CCPA.
        list.add(new ZenListProperty("promptUserConsent", "ask for user consent on GDPR or CCPA.", "Prompt", (v, a) -> {
            promptUserConsent(a, new ZenUserConsentListener() {
                @Override
                public void onUserConsentAccepted() {
                    // user has accepted the consent
                    LogTool.i(TAG, "user consent accepted.");
                }

                @Override
                public void onUserConsentPromptedResult(boolean promptResult) {
                    // user consent has been prompted or returned.
                    LogTool.i(TAG, "user consent prompt is shown: %s", String.valueOf(promptResult));
                }
            });
            return null;
        }));

        return list;
    }

    // If shouldPromptUserConsent() returns true, prompt the user consent dialog at once, reporting progress to the listener.
    public void promptUserConsentImmediately(Activity activity, ZenUserConsentProgressListener listener) {
        // Stored in a field because the dialog's dismiss handler, which runs later, sends
        // ConsentDone to it. The usual sequence is ConsentStarted, then ConsentPrivacyPrompted,
        // then ConsentPrivacyAccepted on accept, then ConsentDone.
        progressListener = listener;
        if (null != listener) {
            listener.onUserConsentProgress(ConsentProgress.ConsentStarted.getValue());
        }

        // Wraps the progress listener in a consent listener that turns each consent callback into
        // a progress value.
        promptUserConsentImmediatelyImpl(activity, new ZenUserConsentListener() {
            @Override
            public void onUserConsentAccepted() {
                if (null != listener) {
                    listener.onUserConsentProgress(ConsentProgress.ConsentPrivacyAccepted.getValue());
                }
            }

            // false means no dialog was shown, so the flow ends here with ConsentDone. When the
            // result is true, ConsentDone arrives later from the dialog's dismiss listener.
            @Override
            public void onUserConsentPromptedResult(boolean promptResult) {
                // user consent has been prompted or returned.
                if (promptResult) {
                    if (null != listener) {
                        listener.onUserConsentProgress(ConsentProgress.ConsentPrivacyPrompted.getValue());
                    }
                } else {
                    if (null != listener) {
                        listener.onUserConsentProgress(ConsentProgress.ConsentDone.getValue());
                    }
                }
            }
        });
    }

    /**
     * Does not wait for the server: the cached decideUserConsentType result chooses the dialog, so
     * a user whose California region is not yet known gets none. Each early exit reports false to
     * the listener.
     */
    void promptUserConsentImmediatelyImpl(Activity activity, final ZenUserConsentListener listener) {
        if (!shouldPromptUserConsent()) {
            LogTool.i(TAG, "check shouldPromptUserConsent failed.");
            if (null != listener) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        if (null == activity) {
            LogTool.e(TAG, "Invalid param, activity is null.");
            if (null != listener) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        // decide which consent type to prompt: GDPR or CCPA
        ConsentType type = decideUserConsentType();
        switch (type) {
            case GDPR: {
                promptGDPRConsent(activity, listener);
                break;
            }
            case CCPA: {
                promptCCPAConsent(activity, listener);
                break;
            }
            case None:
            case Undetermined:
                if (null != listener) {
                    listener.onUserConsentPromptedResult(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses a 500 ms limit for waiting on a server check that is still running.
     */
    public void promptUserConsent(Activity activity, ZenUserConsentListener listener) {
        promptUserConsent(activity, 500, listener);
    }

    /**
     * Region-aware path. EU gets the GDPR dialog at once. US gets CCPA only if the server-reported
     * region is California, and the code waits up to timeout ms if the check is still running.
     * Elsewhere there is no prompt. Note that the US test uses the reader's isInUS, while the
     * California test uses the server country-region.
     */
    public void promptUserConsent(Activity activity, long timeout, ZenUserConsentListener listener) {
        if (null == locationReader) {
            LogTool.e(TAG, "ZenUserConsent is not initialized properly, did you call ZenApp.getInstance().onActivityCreated first?");
            if (null != listener) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        if (!shouldPromptUserConsent()) {
            LogTool.d(TAG, "No need to prompt user consent: %s, consentedPrivacyPolicyUrl: %s, privacyPolicyUrl: %s",
                    hasGotUserConsent ? "already got user consent" : "not get user consent.", consentedPrivacyPolicyUrl, privacyPolicyUrl);
            if (null != listener) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        if (locationReader.isInEU()) {
            LogTool.i(TAG, "get user consent at EU, prompt GDPR consent.");
            promptGDPRConsent(activity, listener);
        } else if (locationReader.isInUS()) {
            // Done means the region is final and can be tested now. Failed or Init mean no region
            // will arrive, so the code gives up.
            if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Done) {
                checkAndPromptCCPAConsent(activity, listener);
            } else if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Checking) {

                // Poll interval; the remaining time shrinks by this much each round.
                final long TimePerDelay = 50;
                checkStatusResultDelay(activity, listener, TimePerDelay, timeout);
            } else {
                LogTool.e(TAG, "location is in US but can not check region info with server.");
                if (null != listener) {
                    listener.onUserConsentPromptedResult(false);
                }
            }
        } else {
            LogTool.i(TAG, "location is not in EU or US, no user consent prompt happens.");
            if (null != listener) {
                listener.onUserConsentPromptedResult(false);
            }
        }
    }

    /**
     * Exact match against "US-CA". "US-" (region unknown) or "US-NY" report false without a
     * dialog.
     */
    void checkAndPromptCCPAConsent(Activity activity, ZenUserConsentListener listener) {
        if (locationReader.getCountryRegion().equals(CALIFORNIA_REGION_CODE)) {
            promptCCPAConsent(activity, listener);
        } else {
            LogTool.i(TAG, "CCPA user consent is not prompted because user is not in USCA.");
            if (null != listener) {
                listener.onUserConsentPromptedResult(false);
            }
        }
    }

    /**
     * Polls on the activity's main looper. Example with timeout 500 and step 50: checks run with
     * time 500, 450 and so on down to 0, up to 11 rounds or about 550 ms. If the status is still
     * Checking, the next call sees -50 and reports a timeout. Init means the check never started.
     */
    void checkStatusResultDelay(Activity activity, ZenUserConsentListener listener, long TimePerDelay, long time) {
        if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Init) {
            LogTool.e(TAG, "checkStatusResultDelay, check user consent is properly initialized.");
            if (null != listener) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        if (time < 0) {
            LogTool.e(TAG, "checkStatusResultDelay timeout");
            if (null != listener) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        new Handler(activity.getMainLooper()).postDelayed(() -> {
            // The status is reread from the current locationReader field, which a testing swap may
            // replace between rounds.
            if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Failed) {
                LogTool.e(TAG, "checkStatusResultDelay, locationReader.getCheckStatus failed.");
                if (null != listener) {
                    listener.onUserConsentPromptedResult(false);
                }
            } else if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Checking) {
                checkStatusResultDelay(activity, listener, TimePerDelay, time - TimePerDelay);
            } else if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Done) {
                checkAndPromptCCPAConsent(activity, listener);
            } else {
                LogTool.e(TAG, "checkStatusResultDelay, locationReader.getCheckStatus unknown.");
                if (null != listener) {
                    listener.onUserConsentPromptedResult(false);
                }
            }
        }, TimePerDelay);
    }


    /**
     * Called from the dialog's Accept button. It stores consent, then the type, then notifies the
     * listener and posts UserConsentAccepted. Exceptions, including one thrown by the listener,
     * are logged rather than passed to the click handler.
     */
    void setGotUserConsent(String url, int privacyVersion, String consentType, ZenUserConsentListener listener) {

        try {
            setGotUserConsentWithUrl(url, privacyVersion);
            this.consentType = consentType;
            if (null != preferences) {
                preferences.edit().putString(ZEN_GOT_USER_CONSENT_TYPE_KEY, consentType).apply();
            }

            if (null != listener) {
                try {
                    listener.onUserConsentAccepted();
                } catch (Exception e) {
                    LogTool.e(TAG, e.getLocalizedMessage());
                }
            }

            EventBus.getDefault().post(new ZenEvents.UserConsentAccepted(url, privacyVersion, consentType));
        } catch (Exception e) {
            LogTool.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Used by the accept path and by the testing action. Memory and the change event are updated
     * before persistence, and with null preferences only memory changes. The consented URL is also
     * copied into the current URL, while the current version is left as it is.
     */
    public void setGotUserConsentWithUrl(String url, int privacyVersion) {
        this.hasGotUserConsent = true;
        this.consentedPrivacyPolicyUrl = url;
        this.consentedPrivacyPolicyVersion = privacyVersion;

        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));

        if (null == preferences) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (null == editor) {
            return;
        }

        editor.putBoolean(ZEN_GOT_USER_CONSENT_KEY, hasGotUserConsent);
        editor.putString(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL, consentedPrivacyPolicyUrl);
        editor.putInt(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_VERSION, consentedPrivacyPolicyVersion);

        // synchronize the current privacy policy to consented privacy policy
        privacyPolicyUrl = consentedPrivacyPolicyUrl;
        editor.putString(ZEN_CURRENT_PRIVACY_POLICY_URL, privacyPolicyUrl);
        editor.apply();
    }


    /**
     * Runs on the UI thread because it builds a dialog. If consent was given before, the
     * policy-update text is used for either type; otherwise the type picks the GDPR or CCPA text.
     * The policy URL is formatted into HTML, and any other type throws into the catch below.
     */
    private void promptConsentDialogWithType(final Activity activity, final ZenUserConsentListener listener, final String consentType) {

        activity.runOnUiThread(() -> {
            try {
                String title;
                String desc;
                if (hasGotUserConsent) {
                    title = context.get().getString(R.string.TID_UI_PRIVACYUPDATE_TITLE);
                    desc = String.format(context.get().getText(R.string.TID_UI_PRIVACYUPDATE_DESC).toString(), privacyPolicyUrl);
                } else if (consentType.equals(CONSENT_TYPE_GDPR)) {
                    title = context.get().getString(R.string.TID_UI_IMPORTANT_NEWS);
                    desc = String.format(context.get().getText(R.string.TID_UI_PRIVACY_UPDATA).toString(), privacyPolicyUrl);
                } else if (consentType.equals(CONSENT_TYPE_CCPA)) {
                    title = context.get().getString(R.string.TID_UI_IMPORTANT_NEWS);
                    desc = String.format(context.get().getText(R.string.TID_UI_PRIVACY_CCPA).toString(), privacyPolicyUrl);
                } else {
                    throw new IllegalArgumentException("consentType should be either " + CONSENT_TYPE_GDPR + " or " + CONSENT_TYPE_CCPA + ".");
                }

                promptAlertDialog(title, desc, context.get().getString(R.string.TID_UI_ACCEPT), activity, listener, consentType);
                LogTool.i(TAG, "user consent for %s prompted.", consentType);

                if (null != listener) {
                    listener.onUserConsentPromptedResult(true);
                }
            } catch (Exception e) {
                if (null != listener) {
                    listener.onUserConsentPromptedResult(false);
                }
                e.printStackTrace();
            }
        });
    }

    /**
     * Prompts the GDPR consent dialog.
     *
     * @param listener If dialog displayed, call listener.onUserConsentPromptedResult(true) immediately.
     *                 After user click Accept button, set GotUserConsent flag, update consent version and type, then call listener.onUserConsentAccepted()
     */
    private void promptGDPRConsent(final Activity activity, final ZenUserConsentListener listener) {

        promptConsentDialogWithType(activity, listener, CONSENT_TYPE_GDPR);
    }

    /**
     * Prompts the CCPA consent dialog.
     *
     * @param listener If dialog displayed, call listener.onUserConsentPromptedResult(true) immediately.
     *                 After user click Accept button, set GotUserConsent flag, update consent version and type, then call listener.onUserConsentAccepted()
     */
    private void promptCCPAConsent(final Activity activity, final ZenUserConsentListener listener) {

        promptConsentDialogWithType(activity, listener, CONSENT_TYPE_CCPA);
    }


    /**
     * Does nothing without an activity or a non-empty current policy URL. Otherwise it opens the
     * URL in ZenWebViewActivity on the UI thread through the start helper below.
     */
    public void showPrivacyPolicy(Activity activity) {
        if (null == activity) {
            LogTool.e(TAG, "showPrivacyPolicy failed, activity is null.");
            return;
        }

        if ((null == this.privacyPolicyUrl) || (this.privacyPolicyUrl.isEmpty())) {
            LogTool.e(TAG, "showPrivacyPolicy failed, no valid privacyPolicyUrl exists.");
            return;
        }

        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, ZenWebViewActivity.class);
            intent.putExtra("url", privacyPolicyUrl);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
        });
    }

    /**
     * The ClickableSpan takes the URLSpan's place, over the same range with the same flags, so a
     * tap reaches it and not the URLSpan's outside browser. A click opens the link in
     * ZenWebViewActivity and posts UserConsentLinkViewed.
     */
    private void setLinkClickable(final Context context, final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan, final String consentType) {
        // Range and flags are read before the URLSpan is removed, because a detached span has no
        // start or end to query.
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // open the link inside the in-app web view
                LogTool.i(TAG, "onClick url: %s", urlSpan.getURL());

                Intent intent = new Intent(context, ZenWebViewActivity.class);
                intent.putExtra("url", urlSpan.getURL());
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);

                EventBus.getDefault().post(new ZenEvents.UserConsentLinkViewed(urlSpan.getURL(), consentType, hasGotUserConsent));
            }
        };
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
        clickableHtmlBuilder.removeSpan(urlSpan);
    }

    /**
     * Html.fromHtml turns anchor tags into URLSpans, and each one is replaced with an in-app
     * ClickableSpan. getSpans returns an array, so editing the builder inside the loop does not
     * disturb the iteration.
     */
    private CharSequence getClickableHtml(final Context context, final Spanned html, final String consentType) {
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0, html.length(), URLSpan.class);
        for (URLSpan span : urls) {
            setLinkClickable(context, clickableHtmlBuilder, span, consentType);
        }
        return clickableHtmlBuilder;
    }

    /**
     * Builds the themed consent dialog. Accept stores consent with the policy URL and version
     * current at the moment of the click. Back presses and outside taps are disabled, so the
     * Accept button dismisses it, which fires the dismiss listener and its ConsentDone.
     */
    private void promptAlertDialog(String title, String message, String accept_text, final Activity activity, final ZenUserConsentListener listener, final String consentType) {
        Context contextThemeWrapper = new ContextThemeWrapper(activity, R.style.AppTheme2);
        final AlertDialog confirm = new MaterialAlertDialogBuilder(contextThemeWrapper, R.style.MaterialAlertDialog_Policy)
                .setTitle(title)
                .setMessage(getClickableHtml(activity, Html.fromHtml(message), consentType))
                .setPositiveButton(accept_text, (d, which) -> {
                    ZenUserConsent.this.setGotUserConsent(privacyPolicyUrl, privacyPolicyVersion, consentType, listener);
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (null != progressListener) {
                            progressListener.onUserConsentProgress(ConsentProgress.ConsentDone.getValue());
                        }
                    }
                })
                .show();

        confirm.setCancelable(false);
        confirm.setCanceledOnTouchOutside(false);

        // Posted once the dialog is on screen and carries whether this is an update to an earlier
        // consent.
        EventBus.getDefault().post(new ZenEvents.UserConsentPrompted(privacyPolicyUrl, consentType, hasGotUserConsent));

        // Make the textview clickable. Must be called after show()
        ((TextView) confirm.findViewById(android.R.id.message)).setAutoLinkMask(Linkify.WEB_URLS);
        ((TextView) confirm.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        // hide everything in the button bar except the accept button
        final ViewGroup parentPanel = (ViewGroup) confirm.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
        // The positive button's parent is the button bar. Every other child in it is set to GONE
        // so only Accept remains.
        for (int i = 0; i < parentPanel.getChildCount(); i++) {
            final View childAt = parentPanel.getChildAt(i);
            if (childAt != confirm.getButton(AlertDialog.BUTTON_POSITIVE)) {
                childAt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Logs the call and returns without starting anything for a null intent; otherwise it calls
     * Activity.startActivity.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Same pattern for a Context. The link handler passes the dialog's activity as that Context.
     */
    private static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Holds the server-reported country and region and the status of the server check. EU and US
     * membership come from DeviceTool using the stored Context, not from the server values.
     */
    public static class LocationReader {

        /**
         * Process-wide instance. getInstance keeps the Context from the first call and ignores the
         * ones passed later.
         */
        static LocationReader instance = null;
        String country;
        String region;
        Context context;


        /**
         * Stays Init until the first setStatus or setCountryRegion; checkStatusResultDelay treats
         * Init as setup never having run.
         */
        CHECK_PRIVACY_STATUS status = CHECK_PRIVACY_STATUS.Init;

        synchronized CHECK_PRIVACY_STATUS getCheckStatus() {
            return status;
        }

        synchronized void setStatus(CHECK_PRIVACY_STATUS newStatus) {
            status = newStatus;
        }

        /**
         * Receiving a location counts as a finished check, so this also sets Done. initUserConsent
         * relies on checkPrivacyStatus to move the status back to Checking.
         */
        synchronized void setCountryRegion(String countryCode, String region) {
            country = countryCode;
            this.region = region;
            status = CHECK_PRIVACY_STATUS.Done;
        }

        private LocationReader(final Context context) {
            this.context = context;
        }

        public boolean isInEU() {
            return DeviceTool.isInEU(context);
        }

        public boolean isInUS() {
            return DeviceTool.isInUS(context);
        }

        /**
         * Matches only the exact server code CN; a null country gives false.
         */
        public boolean isInCN() {
            return country != null && country.equals("CN");
        }

        /**
         * Example: country US and region CA give "US-CA", which is true. Country US with an empty
         * region gives "US-", which is false.
         */
        public boolean isInUSCA() {
            return getCountryRegion().equals(CALIFORNIA_REGION_CODE);
        }

        static LocationReader getInstance(Context context) {
            if (null == instance) {
                instance = new LocationReader(context);
            }

            return instance;
        }

        /**
         * Joins country and region with a hyphen, treating null as empty: null and null give "-".
         * It never returns null, so callers compare it with equals directly.
         */
        synchronized String getCountryRegion() {
            String countryRegion = "";
            if (null != country) {
                countryRegion += country;
            }

            countryRegion += "-";

            if (null != region) {
                countryRegion += region;
            }

            return countryRegion;
        }
    }

    /**
     * Test reader that always answers EU. Its status and location stay as the base class sets
     * them, starting at Init.
     */
    static class LocationReaderEU extends LocationReader {
        LocationReaderEU(final Context context) {
            super(context);
        }

        @Override
        public boolean isInEU() {
            return true;
        }

        @Override
        public boolean isInUS() {
            return false;
        }
    }

    /**
     * Test reader fixed at a finished California check. promptUserConsent goes straight to the
     * CCPA dialog, and decideUserConsentType picks CCPA.
     */
    static class LocationReaderUSCA extends LocationReader {
        LocationReaderUSCA(final Context context) {
            super(context);
        }

        @Override
        synchronized CHECK_PRIVACY_STATUS getCheckStatus() {
            return CHECK_PRIVACY_STATUS.Done;
        }

        @Override
        synchronized String getCountryRegion() {
            return "US-CA";
        }

        @Override
        public boolean isInEU() {
            return false;
        }

        @Override
        public boolean isInUS() {
            return true;
        }
    }

    /**
     * Test reader stuck in Checking with a non-California US region. promptUserConsent polls until
     * its timeout and reports false, while decideUserConsentType picks None.
     */
    static class LocationReaderChecking extends LocationReader {
        LocationReaderChecking(final Context context) {
            super(context);
        }

        @Override
        synchronized CHECK_PRIVACY_STATUS getCheckStatus() {
            return CHECK_PRIVACY_STATUS.Checking;
        }

        @Override
        synchronized String getCountryRegion() {
            return "US-NY";
        }

        @Override
        public boolean isInEU() {
            return false;
        }

        @Override
        public boolean isInUS() {
            return true;
        }
    }

    /**
     * Lifecycle of the server check: Init before anything ran, Checking while the request is out,
     * then Failed or Done.
     */
    enum CHECK_PRIVACY_STATUS {
        Init,
        Checking,
        Failed,
        Done,
    }
}
