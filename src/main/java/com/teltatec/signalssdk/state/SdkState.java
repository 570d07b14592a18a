/*
 * Tracks four SDK flags: initialized, enabled, paused and behavioral paused, of which isReady
 * combines three. A fresh instance starts not initialized, enabled and unpaused, so isReady is
 * false until setSdkInitialized(true) is called.
 */
package com.teltatec.signalssdk.state;

import androidx.annotation.NonNull;

/**
 * Holds the internal SDK state.
 */
public class SdkState {
    private boolean sdkInitialized = false;
    private boolean sdkEnabled = true;
    private boolean paused = false;
    private boolean behavioralPaused = false;

    /**
     * Creates a deep copy of the supplied instance.
     *
     * @param other The instance to copy
     */
    public SdkState(@NonNull SdkState other) {
        // All fields are primitives, so the copy shares nothing with the original.
        this(other.sdkInitialized, other.sdkEnabled, other.paused, other.behavioralPaused);
    }

    public SdkState(boolean sdkInitialized, boolean sdkEnabled, boolean paused,
            boolean behavioralPaused) {
        this.sdkInitialized = sdkInitialized;
        this.sdkEnabled = sdkEnabled;
        this.paused = paused;
        this.behavioralPaused = behavioralPaused;
    }

    public SdkState() {
    }

    public boolean isReady() {
        // behavioralPaused plays no part here. With initialized and enabled true and paused false,
        // the result is true even when behavioralPaused is true.
        return this.sdkInitialized && this.sdkEnabled && !this.paused;
    }

    public boolean isSdkInitialized() {
        return sdkInitialized;
    }

    public void setSdkInitialized(boolean sdkInitialized) {
        this.sdkInitialized = sdkInitialized;
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public void setSdkEnabled(boolean sdkEnabled) {
        this.sdkEnabled = sdkEnabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isBehavioralPaused() {
        return behavioralPaused;
    }

    public void setBehavioralPaused(boolean behavioralPaused) {
        this.behavioralPaused = behavioralPaused;
    }
}
