/*
 * Object storage uses the path filesDir/folder/name, which writeObjectToFile, readObjectFromFile
 * and deleteFile all agree on. readAll decodes both assets and these files as UTF-8.
 */
package com.velsavan.core.util;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.velsavan.core.LogTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Bundled assets and the objects the SDK keeps as JSON files under the app's files folder.
 */
public class FileUtil {
    private static final String TAG = "tortanix";

    public static boolean isFileExist(String assetName, Resources resources) {
        if (assetName == null) {
            return false;
        }
        // An asset can only be tested by opening it; the stream is closed at once.
        try (InputStream ignored = resources.getAssets().open(assetName)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Throws IOException when the asset is missing, unlike isFileExist.
     */
    public static String loadJsonFile(String assetName, Context context) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            return readAll(in);
        }
    }

    /**
     * Reads back what writeObjectToFile wrote under the same folder and name; null when there is
     * nothing or it can't be read.
     */
    public static <T> T readObjectFromFile(Context context, String folder, String name, Class<T> clazz) {
        File file = new File(new File(context.getFilesDir(), folder), name);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // Any failure, malformed JSON included, is logged and turned into null.
            return new Gson().fromJson(readAll(in), clazz);
        } catch (Exception e) {
            LogTool.e(TAG, "readObjectFromFile %s failed: %s", file, e.getMessage());
            return null;
        }
    }

    public static boolean writeObjectToFile(Object object, Context context, String folder, String name) {
        File dir = new File(context.getFilesDir(), folder);
        // Creates the folder on the first write; the file itself is overwritten each time.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new Gson().toJson(object).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogTool.e(TAG, "writeObjectToFile %s failed: %s", name, e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the folder that writeObjectToFile made under this name, with what it holds.
     */
    public static boolean deleteFile(Context context, String folder) {
        File dir = new File(context.getFilesDir(), folder);
        // Only the folder's direct files are deleted, so a non-empty subfolder makes the final
        // delete fail. A missing folder also gives false.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        return dir.delete();
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decodes only after reading everything, so a multibyte character split across two
        // 8192-byte reads still comes out whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
