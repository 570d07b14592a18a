/*
 * Immutable base for recorded gestures, holding the page name, checksum and numeric gesture type
 * set once by the constructor; GestureSnapshot and KeyboardGesture fill them in.
 */
package com.teltatec.signalssdk.gesture;

public abstract class GestureEvent {

    private final int gestureType;
    private final String pageName;
    private final String checksum;

    public GestureEvent(String pageName, String checksum, int gestureType) {
        this.pageName = pageName;
        this.checksum = checksum;
        this.gestureType = gestureType;
    }

    public String getPageName() {
        return pageName;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getGestureType() {
        return gestureType;
    }
}
