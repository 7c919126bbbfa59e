package com.velsavan.testing;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import standin.game.GameNativeCalls;

/**
 * What the game has received: its JavaScript (evalString) and its native library's calls.
 */
public class GameCalls {
    /**
     * Waits for the game's native call of that name and gives its arguments, e.g. "2, {...}".
     */
    public static String awaitNative(String name) throws InterruptedException {
        Wait.until(() -> !nativeCalls(name).isEmpty());
        return nativeCalls(name).get(0);
    }

    public static List<String> nativeCalls(String name) {
        List<String> found = new ArrayList<>();
        for (String call : GameNativeCalls.getCalls()) {
            if (call.startsWith(name + "(")) {
                found.add(call.substring(name.length() + 1, call.length() - 1));
            }
        }
        return found;
    }

    public static boolean receivedScript(String script) {
        for (String evaluated : Cocos2dxJavascriptJavaBridge.getEvaluatedScripts()) {
            if (evaluated.contains(script)) {
                return true;
            }
        }
        return false;
    }
}
