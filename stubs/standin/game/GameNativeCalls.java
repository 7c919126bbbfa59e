// Java side of the stand-in for the game's native library (stubs/native/game_natives.c), which
// can't be had here: the library hands each call it gets to received(), which keeps it.
package standin.game;

import java.util.ArrayList;
import java.util.List;

public class GameNativeCalls {
    private static final List<String> calls = new ArrayList<>();

    public static void received(String call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    /** The native calls so far, oldest first, e.g. "NativeOnConsumeTransaction(0)". */
    public static List<String> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }
}
