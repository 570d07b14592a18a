package com.teltatec.signalssdk.lifecycle;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Listener for application level events.
 */
public interface AppEventsListener {

    /**
     * Called with the first activity that gets tracked.
     *
     * @param activity activity instance
     */
    void onActivityTracked(@NonNull Activity activity);

    /**
     * Called when a different activity class becomes active.
     */
    void onActivityClassChanged();
}
