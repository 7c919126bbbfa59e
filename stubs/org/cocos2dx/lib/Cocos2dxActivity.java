// Stand-in for the Cocos2d-x engine's activity, which can't be had here (the engine renders the
// game with OpenGL and runs its JavaScript): a plain AppCompatActivity whose content is an empty
// game view, with one worker thread standing for the GL thread. Like the engine, it loads the
// game's native library (libcocos2djs) when it is created.
package org.cocos2dx.lib;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends AppCompatActivity {
    private static final String TAG = "Cocos2dxActivity";
    private static final String LIBRARY = "cocos2djs";
    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));
    private static boolean libraryLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadNativeLibrary();
        FrameLayout gameView = new FrameLayout(this);
        gameView.setBackgroundColor(Color.rgb(10, 30, 60));
        setContentView(gameView);
    }

    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }

    /**
     * Loads lib<name>.so from java.library.path. A copy is loaded, since a JVM lets only one class
     * loader load a given file and a host may create the app more than once.
     */
    private static synchronized void loadNativeLibrary() {
        if (libraryLoaded) {
            return;
        }
        String fileName = System.mapLibraryName(LIBRARY);
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File library = new File(dir, fileName);
            if (!library.isFile()) {
                continue;
            }
            try {
                Path copy = Files.createTempFile(LIBRARY, fileName);
                Files.copy(library.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
                copy.toFile().deleteOnExit();
                System.load(copy.toString());
                libraryLoaded = true;
                return;
            } catch (IOException e) {
                Log.e(TAG, "cannot load " + library + ": " + e);
            }
        }
        Log.e(TAG, "game library " + fileName + " not found in java.library.path");
    }
}
