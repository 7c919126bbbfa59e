package com.velsavan.core.security;

/**
 * The party whose signature EncryptUtils.verify checks.
 */
public enum Instituation {
    I
}
