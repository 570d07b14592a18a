/*
 * XORs each input byte with a repeating key into a new array of the same length, or returns null
 * if that throws.
 */
package com.teltatec.signalssdk.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class XorCipher {

    @Nullable
    public static byte[] xorEncrypt(byte input[], @NonNull String key) {
        byte[] output;
        try {
            int iKey = 0;
            int iKeyLength = key.length();

            output = new byte[input.length];

            for (int x = 0; x < input.length; x++) {
                // The key index wraps by modulo, so key "ab" over five bytes uses a, b, a, b, a;
                // the cast keeps only the low eight bits.
                output[x] = (byte) (input[x] ^ key.charAt(iKey));
                iKey = (iKey + 1) % iKeyLength;
            }

        } catch (Exception e) {
            Logger.warnWithException(e, "xor encryption failed. something went wrong");
            return null;
        }

        return output;
    }

}
