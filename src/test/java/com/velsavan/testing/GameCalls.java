package com.velsavan.testing;

import java.util.ArrayList;
import java.util.List;

import standin.game.GameNativeCalls;

/**
 * What the game has received through its native library.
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
}
