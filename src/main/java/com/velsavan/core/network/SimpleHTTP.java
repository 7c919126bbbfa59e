package com.velsavan.core.network;

import com.velsavan.core.security.ZContentEncryptor;

import java.util.Map;

/**
 * A blocking JSON POST through ZenHTTP that answers the reply's body, or "" when the request fails.
 */
public class SimpleHTTP {
    public static String postJsonToUrl(Map<String, String> headerProps, String json, String url, ZContentEncryptor contentEncryptor) {
        String body = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(headerProps, json, url, contentEncryptor, false);
        return body == null ? "" : body;
    }
}
