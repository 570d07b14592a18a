/*
 * Stateless holder whose two methods pass the category "feed" and a constant tag name to
 * EventLogger.addTag, with no value attached.
 */
package com.teltatec.signalssdk.sdk.events;

import com.teltatec.signalssdk.sdk.EventLogger;

/**
 * A set of Feed Events that can be recorded.
 */
public class FeedEvents {

    /** Report that the live stream start button was clicked */
    public void startStream() {
        EventLogger.addTag("feed", "start_stream");
    }

    /** Report that the live stream end button was clicked */
    public void endStream() {
        EventLogger.addTag("feed", "end_stream");
    }

}
