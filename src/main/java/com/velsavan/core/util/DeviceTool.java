/*
 * Device and app facts read from the platform: manifest meta-data, the user's country and whether
 * it falls under GDPR or the US, and emulator detection. It also sends folders or files to other
 * apps through a share chooser. The meta-data and country reads fall back to the application held
 * by ZenApp when given no context. Shared files go out as content URIs from the package's
 * FileProvider, whose authority getShareUri forms, and shareDirAsZipFile feeds packDirToZipFile's
 * result to shareFile.
 */
package com.velsavan.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DeviceTool {
    private static final String TAG = "tortanix";

    // The EU, the rest of the EEA, the UK and Switzerland: where GDPR consent is asked.
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"));

    /**
     * Returns null when neither the given context nor the ZenApp application is there, or when the
     * package can't be looked up. The metaData bundle is itself null when the manifest declares no
     * meta-data.
     */
    private static Bundle getMetaData(Context context) {
        if (context == null) {
            context = ZenApp.INSTANCE.getApplication();
        }
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getManifestMetaDataString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        if (metaData == null || !metaData.containsKey(key)) {
            return null;
        }
        // Any stored type is turned to text, e.g. an integer meta-data of 5 gives "5".
        Object value = metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static boolean hasManifestMetaDataObject(String key) {
        Bundle metaData = getMetaData(null);
        return metaData != null && metaData.containsKey(key);
    }

    public static boolean getManifestMetaDataBool(String key, boolean defaultValue) {
        Bundle metaData = getMetaData(null);
        // Bundle.getBoolean also gives the default when the key is missing or holds another type.
        return metaData == null ? defaultValue : metaData.getBoolean(key, defaultValue);
    }

    /**
     * The upper-case country of the SIM, else of the network, else of the locale.
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            context = ZenApp.INSTANCE.getApplication();
        }
        String country = null;
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                // An empty SIM country falls back to the network's country, except on CDMA phones,
                // which go straight on to the locale.
                if (TextUtils.isEmpty(country) && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    country = tm.getNetworkCountryIso();
                }
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Upper-cased so it matches the codes in GDPR_COUNTRIES, e.g. a SIM country of "de" gives
        // "DE" and isInEU is true. With no country at all the result is the empty string.
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    public static boolean isInEU(Context context) {
        return GDPR_COUNTRIES.contains(getCountryCode(context));
    }

    public static boolean isInUS(Context context) {
        return "US".equals(getCountryCode(context));
    }

    /**
     * A guess from build strings: true when any of these patterns matches the fingerprint, model
     * or product.
     */
    public static boolean isRunningOnEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk");
    }

    public static void sendEmailWithAttachment(String to, String title, String content, File attachment, Activity activity) {
        // Without an attachment, SENDTO with a mailto: URI offers only mail apps. With one, SEND
        // with type message/rfc822 carries the file as a content URI the receiving app is allowed
        // to read.
        Intent intent = new Intent(attachment == null ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
        if (attachment == null) {
            intent.setData(Uri.parse("mailto:"));
        } else {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, getShareUri(attachment, activity));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // The subject also titles the chooser; an Activity is needed because this starts the
        // chooser without FLAG_ACTIVITY_NEW_TASK.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void shareDirAsZipFile(File dir, Context context) {
        File zip = packDirToZipFile(dir);
        if (zip != null) {
            shareFile(zip, context);
        }
    }

    /**
     * Zips the files of the folder into <folder>.zip beside it; null when that fails.
     */
    public static File packDirToZipFile(File dir) {
        // The zip is written next to the folder, e.g. the folder logs gives logs.zip, and an
        // existing file of that name is overwritten.
        File zip = new File(dir.getParentFile(), dir.getName() + ".zip");
        File[] files = dir.listFiles();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // When the folder can't be listed, the zip is still written, with no entries.
            if (files != null) {
                for (File file : files) {
                    // Subfolders are skipped, so only the top level's files go in, under their
                    // bare names.
                    if (!file.isFile()) {
                        continue;
                    }
                    out.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                    out.closeEntry();
                }
            }
            return zip;
        } catch (IOException e) {
            LogTool.e(TAG, "packDirToZipFile %s failed: %s", dir, e.getMessage());
            return null;
        }
    }

    public static long getSizeOfFile(File file) {
        // Sums regular files through all subfolders; a path that is neither a file nor a listable
        // folder counts as 0. E.g. a folder with files of 10 and 20 bytes and a subfolder holding
        // 5 bytes gives 35.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getSizeOfFile(child);
            }
        }
        return size;
    }

    public static void shareFile(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, getShareUri(file, context));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, file.getName());
        // A context that is not an Activity can only start an activity in a new task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    private static Uri getShareUri(File file, Context context) {
        // The authority is the package name plus .zenfileprovider, so the manifest must declare a
        // FileProvider with it whose paths cover the file; otherwise getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".zenfileprovider", file);
    }
}
