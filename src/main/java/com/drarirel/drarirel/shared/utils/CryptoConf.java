package com.drarirel.drarirel.shared.utils;

/**
 * Key and IV used by Cryptographic for the saved credentials. PSK is 32 characters (AES-256) and
 * IV 16 characters (one AES block); both are used as their UTF-8 bytes. Each value is saved with
 * an IV of its own; this IV only reads values saved without one.
 */
public enum CryptoConf {

    IV("8f84SdKiJOdn7xLP"),
    PSK("GhCuTi0m3ySbtTrvDfgaqSdW3aI5q3BC")
    ;

    private String value;

    CryptoConf(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
