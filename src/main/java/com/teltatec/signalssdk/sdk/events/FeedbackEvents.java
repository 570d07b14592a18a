/*
 * Single stateless method passing category "feedback" and tag "report_fraud" to
 * EventLogger.addTag.
 */
package com.teltatec.signalssdk.sdk.events;

import com.teltatec.signalssdk.sdk.EventLogger;

/**
 * A set of Feedback Events that can be recorded.
 */
public class FeedbackEvents {

    /** Report fraudulent behavior, in a generic manner */
    public void reportFraud() {
        EventLogger.addTag("feedback", "report_fraud");
    }

}
