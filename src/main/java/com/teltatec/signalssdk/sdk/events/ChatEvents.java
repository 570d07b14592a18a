/*
 * Single stateless method passing category "chat" and tag "add_message" to EventLogger.addTag.
 */
package com.teltatec.signalssdk.sdk.events;

import com.teltatec.signalssdk.sdk.EventLogger;

/**
 * A set of Chat Events that can be recorded.
 */
public class ChatEvents {

    /** Report that user added a message */
    public void addMessage() {
        EventLogger.addTag("chat", "add_message");
    }
}
