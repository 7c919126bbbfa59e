/*
 * Checks, case-insensitively by lowercasing first, that the whole string matches Android's WEB_URL
 * pattern; a null argument throws.
 */
package com.velsavan.crosspromote;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlValidator {
    public static boolean isValidUrl(String urlString) {
        Pattern webUrlPattern = Patterns.WEB_URL;
        Matcher webUrlMatcher = webUrlPattern.matcher(urlString.toLowerCase());
        return webUrlMatcher.matches();
    }
}
