/*
 * Records challenge events under the category "challenge". Both challengeInvoked overloads share
 * the tag "challenge_invoked". The ChallengeType overload goes through addEnum, and the String
 * overload goes through addString for types outside the enum. The success and failure methods pass
 * only a constant tag name to EventLogger.addTag.
 */
package com.teltatec.signalssdk.sdk.events;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.sdk.EventLogger;
import com.teltatec.signalssdk.sdk.enums.ChallengeType;

/**
 * A set of Challenge Events that can be recorded.
 */
public class ChallengeEvents {

    /**
     * Record a human challenge.
     * @param challengeType challenge type that was invoked
     */
    public void challengeInvoked(@NonNull ChallengeType challengeType) {
        EventLogger.addEnum("challenge", "challenge_invoked", challengeType);
    }

    /**
     * Record a human challenge.
     * @param challengeType challenge type that was invoked
     */
    public void challengeInvoked(@NonNull String challengeType) {
        // Same tag as the enum overload, so callers can mix both forms.
        EventLogger.addString("challenge", "challenge_invoked", challengeType);
    }

    /** Report a human challenge succeeded */
    public void challengeSuccess() {
        EventLogger.addTag("challenge", "challenge_success");
    }

    /** Report a human challenge failed */
    public void challengeFailed() {
        EventLogger.addTag("challenge", "challenge_failed");
    }

}
