/*
 * Extends the Firebase provider with App Check, a Remote Config flag, and upload of log files to
 * Firebase Storage. initWithModel installs the Play Integrity App Check provider, runs the parent
 * setup and registers itself as the app's log uploader. It then applies the Remote Config defaults
 * and fetch interval and, once those settings are applied, fetches and activates the config. When
 * that fetch succeeds, the "sdklog_upload" value is stored in a field read by the debug view and
 * by isLogUploadEnabledByRemoteConfig; a true value starts ZenApp's log upload, which calls back
 * into uploadLog. The flag stays false until a fetch succeeds.
 */
package com.velsavan.tracking.provider.firebase;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.AppCheckProviderFactory;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.velsavan.core.LogTool;
import com.velsavan.core.LogUploader;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.tracking.model.po.TKProviderModel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TKProviderFirebaseWithLogUpload extends TKProviderFirebase implements LogUploader {
    private static final String TAG = "tortanix";
    /**
     * Either injected through the constructor or created in initWithModel; while it is null,
     * installAppCheckProvider does nothing.
     */
    FirebaseAppCheck appCheck;
    FirebaseRemoteConfig remoteConfig;
    /**
     * Written by the Remote Config completion callback and read by the getter and the debug view;
     * it is false before the first successful fetch.
     */
    boolean isLogUploadEnabledByRemoteConfig;

    public TKProviderFirebaseWithLogUpload() {
        super();
    }

    /**
     * Lets callers supply both Firebase instances so initWithModel skips creating them. The
     * parent's analytics is not set here, so the parent's initWithModel still obtains it.
     */
    public TKProviderFirebaseWithLogUpload(FirebaseAppCheck appCheck, FirebaseRemoteConfig remoteConfig) {
        this.appCheck = appCheck;
        this.remoteConfig = remoteConfig;
    }

    @Override
    public boolean initWithModel(Context context, TKProviderModel model) {
        if (appCheck == null) {
            // The default Firebase app is set up before FirebaseAppCheck.getInstance, which works
            // on that default app.
            FirebaseApp.initializeApp(context);
            appCheck = FirebaseAppCheck.getInstance();
        }
        LogTool.d(TAG, "TKProviderFirebaseWithLogUpload initialize.");

        // Installed before the parent setup and the Remote Config fetch below, so those later
        // Firebase calls run with the provider already in place.
        installAppCheckProvider(PlayIntegrityAppCheckProviderFactory.getInstance());

        super.initWithModel(context, model);
        // From here on, ZenApp routes log uploads to uploadLog in this class.
        ZenApp.INSTANCE.setLogUploader(this);
        LogTool.d(TAG, "TKProviderFirebaseWithLogUpload setLogUploader to this.");
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        try {
            Map<String, Object> defaultConfigs = new HashMap<>();
            // This default applies until a fetched value is activated, so upload stays off if the
            // fetch fails or the key is absent.
            defaultConfigs.put("sdklog_upload", false);
            remoteConfig.setDefaultsAsync(defaultConfigs);
            // In production a fetched value is reused for up to 86400 seconds (24 × 3600), so the
            // server is asked at most once a day. Otherwise the interval is 0 and every start
            // fetches.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(isProduction() ? 24 * 3600 : 0)
                    .build();
            // The fetch waits for the settings task to complete, so it uses the interval above; it
            // runs whether or not that task succeeded.
            remoteConfig.setConfigSettingsAsync(configSettings)
                    .addOnCompleteListener(settingsTask -> {
                        remoteConfig.fetchAndActivate()
                                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Boolean> task) {
                                        if (task.isSuccessful()) {
                                            // True means newly fetched values were activated,
                                            // false means nothing new was activated; in both cases
                                            // the flag is read again from the active config.
                                            boolean updated = task.getResult();
                                            if (updated) {
                                                LogTool.d(TAG, "fetch remote config succeed, update config value.");
                                            } else {
                                                LogTool.d(TAG, "fetch remote config with no result.");
                                            }

                                            // update enable state
                                            isLogUploadEnabledByRemoteConfig = remoteConfig.getBoolean("sdklog_upload");
                                            LogTool.d(TAG, "remote config updated, sdklog_upload: " + isLogUploadEnabledByRemoteConfig);
                                            if (isLogUploadEnabledByRemoteConfig) {
                                                ZenApp.INSTANCE.uploadLog();
                                                LogTool.d(TAG, "upload log if enabled by firebase remote config.");
                                            }
                                        } else {
                                            LogTool.d(TAG, "fetch remote config failed.");
                                        }
                                    }
                                })
                                .addOnFailureListener(exception -> {
                                    LogTool.e(TAG, "fetch remote config failed with error: " + exception.getLocalizedMessage());
                                });
                    });
        } catch (Exception e) {
            LogTool.e(TAG, "Failed to fetchAndActivate remote config." + e.getLocalizedMessage());
        }

        return true;
    }

    private void installAppCheckProvider(AppCheckProviderFactory providerFactory) {
        if (appCheck == null) {
            return;
        }

        appCheck.installAppCheckProviderFactory(providerFactory);
    }

    @Override
    protected List<ListItem> buildDebugInfo() {
        List<ListItem> items = super.buildDebugInfo();

        // Shown as a read-only checkbox with no listener, so it only reports the flag.
        items.add(new CheckBoxItem("SDKLogUpload Enabled(By Remote Config)", isLogUploadEnabledByRemoteConfig, null).setIsReadOnly(true));
        return items;
    }

    @Override
    public void uploadLog(String userId, File logFile, CompleteListener completeListener) {
        // An empty userId is reported as a failed upload.
        if (userId.isEmpty()) {
            LogTool.e(TAG, "Skip log upload for userId is empty.");
            completeListener.onComplete(false);
            return;
        }

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        // Files are stored under a per-user folder by file name; e.g. user "u1" and file "app.log"
        // give "logs/android/u1/app.log". Uploading the same file name again for the same user
        // targets the same path.
        StorageReference logRef = storageRef.child("logs/android/" + userId + "/" + logFile.getName());
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setCustomMetadata("owner", userId)
                .setCustomMetadata("platform", "android")
                .build();
        UploadTask uploadTask = logRef.putFile(Uri.fromFile(logFile), metadata);
        // completeListener is called later, when the upload finishes, with whether it succeeded;
        // uploadLog returns and logs before that happens.
        uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                completeListener.onComplete(task.isSuccessful());
            }
        });

        LogTool.i(TAG, "uploadLog for %s", userId);
    }

    @Override
    public boolean isLogUploadEnabledByRemoteConfig() {
        return isLogUploadEnabledByRemoteConfig;
    }
}
