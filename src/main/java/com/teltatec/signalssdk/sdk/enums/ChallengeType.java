package com.teltatec.signalssdk.sdk.enums;

/**
 * Enumeration defining possible challenge types.
 */
public enum ChallengeType {
    /**
     * A reCAPTCHA challenge
     */
    RECAPTCHA,
    /**
     * Hide billing challenge
     */
    HIDE_BILLING
}
