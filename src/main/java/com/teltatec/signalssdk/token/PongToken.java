/*
 * Holds a pong token string with its refresh interval, built only through parse from the token and
 * a Cache-Control style header. The interval comes from the number after "=" in the header and
 * defaults to one week; an empty token is rejected with an exception.
 */
package com.teltatec.signalssdk.token;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.util.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Represents the secure pong token returned from the server.
 */
public class PongToken {
    @NonNull private final String token;
    private final long refreshRateMillis;

    private PongToken(@NonNull String token, long refreshRateMillis) {
        this.token = token;
        this.refreshRateMillis = refreshRateMillis;
    }

    @NonNull
    public static PongToken parse(@Nullable String token, @Nullable String cacheControl) throws IllegalStateException {
        // A null or empty token is never wrapped; it goes to the IllegalStateException below.
        if (!TextUtils.isEmpty(token)) {
            int refreshRateSec = 604800; //default to a week

            if (cacheControl != null) {
                // Only the part right after the first "=" is read: "max-age=3600" gives 3600
                // seconds, or 3,600,000 ms; "no-cache" has no "=" and keeps the week.
                String[] sp = cacheControl.split("=");
                if (sp.length > 1) {
                    try {
                        // Trailing text breaks the parse: "max-age=3600, public" fails, logs a
                        // warning and keeps the one-week default.
                        refreshRateSec = Integer.parseInt(sp[1]);
                    } catch (NumberFormatException e) {
                        Logger.warnWithException(e, "failed to parse pong token cache-control");
                    }
                }

            }
            return new PongToken(token, TimeUnit.SECONDS.toMillis(refreshRateSec));
        } else {
            // The message includes the rejected value, which here is null or empty.
            throw new IllegalStateException("invalid stToken="+token);
        }
    }

    @NonNull
    public String getToken() {
        return token;
    }

    /**
     * Time (in milliseconds) within which pong token should be refreshed
     */
    public long getRefreshRateMillis() {
        return refreshRateMillis;
    }
}
