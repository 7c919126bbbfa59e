package com.velsavan.core.security;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Turns the SDK's stored key arrays into keys. The key material is not part of this source tree,
 * so no array makes a key here: without keys nothing is encrypted and no envelope can be opened.
 */
public class EncryptUtils {
    public static PublicKey getPublicKey(int[] keyArray) {
        return null;
    }

    public static PrivateKey getPrivateKey(int[] keyArray) {
        return null;
    }

    public static boolean verify(Instituation instituation) {
        return false;
    }
}
