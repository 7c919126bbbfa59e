// Stand-in for Firebase Storage (com.google.firebase.storage), which can't be had here.
// A path in the local bucket folder. putFile copies the file there on a background thread.
package com.google.firebase.storage;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pairs a root folder with a slash-joined path; a shared daemon thread runs each upload and
 * completes its task, and metadata only reaches the log and snapshot, whereas Firebase Storage
 * stores file and metadata in a cloud bucket.
 */
public class StorageReference {
    private static final String TAG = "FirebaseStorage";
    private static final ExecutorService uploads = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "firebase-storage-standin");
        thread.setDaemon(true);
        return thread;
    });

    private final File rootDir;
    private final String path;

    StorageReference(File rootDir, String path) {
        this.rootDir = rootDir;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = path.isEmpty() ? pathString : path + "/" + pathString;
        return new StorageReference(rootDir, joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** Copies the file (a file: Uri) to firebase-storage/<path>; the task fails with the IOException. */
    public UploadTask putFile(Uri file, StorageMetadata metadata) {
        UploadTask task = new UploadTask();
        File target = new File(rootDir, path);
        uploads.execute(() -> {
            try {
                copy(new File(file.getPath()), target);
                Log.i(TAG, "putFile " + file + " -> " + target + " " + metadata);
                task.succeed(new UploadTask.TaskSnapshot(this, metadata));
            } catch (IOException e) {
                Log.e(TAG, "putFile " + file + " failed: " + e);
                task.fail(e);
            }
        });
        return task;
    }

    private static void copy(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    @Override
    public String toString() {
        return "StorageReference(" + path + ")";
    }
}
