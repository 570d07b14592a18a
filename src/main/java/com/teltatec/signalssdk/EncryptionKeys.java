package com.teltatec.signalssdk;

/**
 * The keys the SDK hashes and encrypts with: the device id salt, the pong body key and the
 * payload key. Each refers to a string that EncodedStrings builds at runtime.
 */
public final class EncryptionKeys {
    public static final String salt = EncodedStrings.first;
    public static final String pongKey = EncodedStrings.second;
    public static final String ENCRYPTION_KEY = EncodedStrings.third;
}
