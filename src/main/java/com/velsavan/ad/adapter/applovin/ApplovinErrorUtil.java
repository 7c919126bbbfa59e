/*
 * Maps an integer AppLovin error code to a label of the form "AppLovinErrorCodes.NAME" for each
 * listed code, and otherwise to "AppLovinErrorCodes." followed by the number. It is a stateless
 * static lookup, so any code, known or not, yields a non-null string.
 */
package com.velsavan.ad.adapter.applovin;

public class ApplovinErrorUtil {
    public static String getErrorMessage(int code){
        switch (code){


            case -1: return "AppLovinErrorCodes"+"."+ "UNSPECIFIED_ERROR";
            case -22: return "AppLovinErrorCodes"+"."+ "SDK_DISABLED";

            case -1001: return  "AppLovinErrorCodes"+"."+ "FETCH_AD_TIMEOUT";
            case -1009: return    "AppLovinErrorCodes"+"."+ "NO_NETWORK";
            case 204: return    "AppLovinErrorCodes"+"."+ "NO_FILL";


            case -200: return "AppLovinErrorCodes"+"."+ "UNABLE_TO_PRECACHE_RESOURCES";
            case -201: return "AppLovinErrorCodes"+"."+ "UNABLE_TO_PRECACHE_IMAGE_RESOURCES";
            case -202: return "AppLovinErrorCodes"+"."+ "UNABLE_TO_PRECACHE_VIDEO_RESOURCES";



            case -300: return "AppLovinErrorCodes"+"."+ "INCENTIVIZED_NO_AD_PRELOADED";
            case -400: return "AppLovinErrorCodes"+"."+ "INCENTIVIZED_UNKNOWN_SERVER_ERROR";
            case -500: return "AppLovinErrorCodes"+"."+ "INCENTIVIZED_SERVER_TIMEOUT";
            case -600: return "AppLovinErrorCodes"+"."+ "INCENTIVIZED_USER_CLOSED_VIDEO";

            case -6: return    "AppLovinErrorCodes"+"."+ "UNABLE_TO_RENDER_AD";

            case -7: return    "AppLovinErrorCodes"+"."+ "INVALID_ZONE";
            case -8: return    "AppLovinErrorCodes"+"."+ "INVALID_AD_TOKEN";

            case -800: return    "AppLovinErrorCodes"+"."+ "INVALID_RESPONSE";
            case -900: return    "AppLovinErrorCodes"+"."+ "INVALID_URL";






        }
        // Codes outside the switch fall through to the numeric form; for example 5 gives
        // "AppLovinErrorCodes.5". Note that 204 is the only positive code the switch names.
        return "AppLovinErrorCodes"+ "."+code;
    }

}
