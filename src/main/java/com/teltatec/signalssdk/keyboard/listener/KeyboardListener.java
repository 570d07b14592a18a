package com.teltatec.signalssdk.keyboard.listener;

import com.teltatec.signalssdk.keyboard.KeyboardEvent;

/**
 * Keyboard interactions listener.
 * Notifies when text has changed while keyboard was shown and when keyboard was hidden.
 */
public interface KeyboardListener {

    /**
     * Called with last keyboard event when text has changed.
     *
     * @param event last keyboard event
     */
    void onTextChanged(KeyboardEvent event, String activity);

    /**
     * Called when keyboard was hidden.
     */
    void onBlur();

}
