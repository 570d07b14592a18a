/*
 * Holds three string settings, one for each event kind in EventType. There is no setter and no
 * constructor that takes values, so every getter returns null unless the private fields are set
 * directly.
 */
package com.teltatec.signalssdk.model.config;

public class EventCatalog {

    private String gestures;

    private String eventKeyboard;

    private String touchKeyboard;

    public enum EventType {
        GESTURES, EVENT_KEYBOARD, TOUCH_KEYBOARD
    }
    public String getGestures() {
        return gestures;
    }

    public String getEventKeyboard() {
        return eventKeyboard;
    }

    public String getTouchKeyboard() {
        return touchKeyboard;
    }

}
