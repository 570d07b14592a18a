/*
 * Carries an error's optional cause, optional message and integer code, read back through getters.
 */
package com.teltatec.signalssdk.state;

import androidx.annotation.Nullable;

public class ErrorReport {

    @Nullable private Throwable throwable;
    @Nullable private final String message;
    private final int code;

    public ErrorReport(@Nullable Throwable throwable, @Nullable String message, int code) {
        this.throwable = throwable;
        this.message = message;
        this.code = code;
    }

    /**
     * Leaves throwable null; the field cannot be final because this constructor never assigns it.
     */
    public ErrorReport(@Nullable String message, int code) {
        this.message = message;
        this.code = code;
    }

    public @Nullable Throwable getThrowable() {
        return throwable;
    }

    public @Nullable String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
