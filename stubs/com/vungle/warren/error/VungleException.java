// Stand-in for the Vungle SDK, which can't be had here: the error of an init, load or play.
package com.vungle.warren.error;

public class VungleException extends Exception {
    public VungleException(String message) {
        super(message);
    }
}
