package com.velsavan.ad.model.bo;

/**
 * Why an ad did not load. Codes: 0 already loading, 1 showing, 2 partner not enabled, 3 partner
 * over its cache limit, 5 load timed out, 1002 the network failed to load.
 */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    private AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static AdError zadCacheError(int errorCode, String errorMessage) {
        return new AdError(errorCode, errorMessage);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "AdError{" + errorCode + ": " + errorMessage + "}";
    }
}
