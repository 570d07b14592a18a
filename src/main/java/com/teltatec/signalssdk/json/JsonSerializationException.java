/*
 * Checked exception carrying a message and, optionally, the throwable that caused it.
 */
package com.teltatec.signalssdk.json;

public class JsonSerializationException extends Exception {
    public JsonSerializationException(String message) {
        super(message);
    }

    public JsonSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
