/*
 * Checks that LogTool writes to a per-day file under the cache "logs" directory and exports the
 * logs as a zip. It also checks that a zipped copy is handed to a LogUploader only when the stored
 * core config enables upload, and that the exported logs are cleared after an upload.
 * RecordingUploader captures the user id and the file and reports success at once. zipText joins
 * every zip entry as UTF-8 text, so the content checks do not depend on entry names.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.util.DateUtil;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipInputStream;

@RunWith(FreshSandboxRunner.class)
public class LoggingTest {
    public static class RecordingUploader implements LogUploader {
        /**
         * The fields are volatile because the test thread polls them while the SDK calls
         * uploadLog.
         */
        volatile File uploaded;
        volatile String userId;

        @Override
        public void uploadLog(String userId, File file, CompleteListener completeListener) {
            this.userId = userId;
            this.uploaded = file;
            // Reports success synchronously, before uploadLog returns.
            completeListener.onComplete(true);
        }

        @Override
        public boolean isLogUploadEnabledByRemoteConfig() {
            return true;
        }
    }

    private static String zipText(File zip) throws Exception {
        StringBuilder text = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            while (in.getNextEntry() != null) {
                text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    private static File logsDir() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "logs");
    }

    /** FileLogger uploads nothing under 50 KB. */
    private static String writeLogsOverUploadMinimum() throws InterruptedException {
        // 600 lines of 100 'x' characters make 60,000 characters, already above 50 × 1024 = 51,200
        // bytes before any line prefixes are added.
        String line = new String(new char[100]).replace('\0', 'x');
        for (int i = 0; i < 600; i++) {
            LogTool.d("test", line);
        }
        // Waits until an export exists and today's file, named by DateUtil.getYMDbyDate, has grown
        // past the threshold.
        Wait.until(() -> LogTool.exportLogFile().length() > 0 && new File(logsDir(), DateUtil.getYMDbyDate(new Date()) + ".log").length() > 50 * 1024);
        return line;
    }

    private static String exported() {
        try {
            // Returns "" on any failure, so Wait.until predicates can call it before an export
            // exists.
            return zipText(LogTool.exportLogFile());
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void logGoesToTheDaysFileAndIsExportedZipped() throws Exception {
        SdkStart.initZenApp(false);
        LogTool.i("test", "hello %s", "world");
        // The format argument has been applied, and the exported line carries the "[INFO][test]"
        // prefix.
        Wait.until(() -> exported().contains("[INFO][test]hello world"));
        assertTrue(new File(logsDir(), DateUtil.getYMDbyDate(new Date()) + ".log").isFile());
    }

    @Test
    public void uploaderGetsTheZippedLogsWhenCoreConfigEnablesUpload() throws Exception {
        // The stored config turns upload on with gzip off, and the stored "userId" is the id the
        // uploader must receive.
        RuntimeEnvironment.getApplication().getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).edit()
                .putString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "{\"core\":{\"isGZipEnabled\":false,\"logConfig\":{\"isUploadEnabled\":true}}}")
                .putString("userId", "user-1").commit();
        TimeZone zone = TimeZone.getDefault();
        try {
            // Logs are written at GMT-12 and the zone then moves to GMT+14, so the clearing runs
            // on a later date than the day the log file was named for.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            SdkStart.initZenApp(false);
            String line = writeLogsOverUploadMinimum();
            // The day has changed by the time the upload clears the logs.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
            RecordingUploader uploader = new RecordingUploader();
            // The upload starts after the uploader is set, because enough log data already exists.
            ZenApp.INSTANCE.setLogUploader(uploader);
            Wait.until(() -> uploader.uploaded != null);
            assertEquals("user-1", uploader.userId);
            assertTrue(zipText(uploader.uploaded).contains(line));

            // After the upload, the written lines disappear from the export, while new entries
            // still reach it.
            Wait.until(() -> !exported().contains(line));
            LogTool.i("test", "after the upload");
            Wait.until(() -> exported().contains("[INFO][test]after the upload"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noUploadWhenCoreConfigDisablesIt() throws Exception {
        // No stored config enables upload here, so 1 s after the uploader is set nothing has been
        // handed to it.
        SdkStart.initZenApp(false);
        writeLogsOverUploadMinimum();
        RecordingUploader uploader = new RecordingUploader();
        ZenApp.INSTANCE.setLogUploader(uploader);
        Wait.idleFor(1000);
        assertNull(uploader.uploaded);
    }
}
