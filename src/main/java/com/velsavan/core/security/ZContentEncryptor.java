package com.velsavan.core.security;

import com.google.gson.JsonObject;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Encrypts request bodies into {content,key,crc} envelopes and opens such replies with the SDK's
 * keys. EncryptUtils makes no key in this build, so this encrypts nothing (an empty result, and the
 * body goes out plain) and opens no envelope.
 */
public class ZContentEncryptor {
    public ZContentEncryptor(PublicKey publicKey, PrivateKey privateKey, boolean verified) {
    }

    public String encryptContent(String content) {
        return "";
    }

    public String decryptJsonObject(JsonObject envelope) {
        throw new IllegalStateException("no key to open an encrypted envelope");
    }
}
