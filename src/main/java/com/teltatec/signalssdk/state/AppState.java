package com.teltatec.signalssdk.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the global state for the client implemented application.
 */
public class AppState {

    @Nullable
    private String userId;

    @Nullable
    private String appSessionId;

    /**
     * Creates a deep copy of the supplied instance.
     *
     * @param other The instance to copy
     */
    public AppState(@NonNull AppState other) {
        // Strings are immutable, so copying the references keeps the copy independent of the
        // original.
        this(other.userId, other.appSessionId);
    }

    public AppState(@Nullable String userId, @Nullable String appSessionId) {
        this.userId = userId;
        this.appSessionId = appSessionId;
    }

    @NonNull
    public String getUserId() {
        // Never returns null. An unset id reads as an empty string.
        return userId != null ? userId : "";
    }

    @NonNull
    public String getAppSessionId() {
        return appSessionId != null ? appSessionId : "";
    }

    /**
     * Returns this so setters can be chained.
     */
    public AppState setUserId(@Nullable String userId) {
        this.userId = userId;
        return this;
    }

    public AppState setAppSessionId(@Nullable String appSessionId) {
        this.appSessionId = appSessionId;
        return this;
    }
}
