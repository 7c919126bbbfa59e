// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: a load or display error
// (code 204 is no fill).
package com.applovin.mediation;

public final class MaxError {
    public static final int NO_FILL = 204;
    public static final int DISPLAY_FAILED = -1;

    private final int code;
    private final String message;

    /** Made by the stand-in's ad classes. */
    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
