// Stand-in for the Cocos2d-x engine's JavaScript bridge, which can't be had here: the script the
// game would run is printed and kept.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> evaluated = new ArrayList<>();

    public static void evalString(String script) {
        synchronized (evaluated) {
            evaluated.add(script);
        }
        System.out.println("[evalString] " + script);
    }

    /** The scripts given so far, oldest first. */
    public static List<String> getEvaluatedScripts() {
        synchronized (evaluated) {
            return new ArrayList<>(evaluated);
        }
    }
}
