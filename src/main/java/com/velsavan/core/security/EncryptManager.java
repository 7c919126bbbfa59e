package com.velsavan.core.security;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;

/**
 * Opens the encrypted configs and gives the encryptor for requests. This build holds no key, so
 * there is no content encryptor and an envelope opens to an empty config.
 */
public class EncryptManager {
    private static final EncryptManager instance = new EncryptManager();

    public static EncryptManager getInstance() {
        return instance;
    }

    public ZContentEncryptor getContentEncryptor() {
        return null;
    }

    public String decryptJsonObject(JsonObject envelope) {
        ZContentEncryptor encryptor = getContentEncryptor();
        if (encryptor == null) {
            LogTool.e("tortanix", "EncryptManager, no key to open an encrypted config.");
            return "{}";
        }
        return encryptor.decryptJsonObject(envelope);
    }
}
