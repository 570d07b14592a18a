package com.teltatec.signalssdk.sdk.enums;

/**
 * Enumeration defining different possible social account types
 * supported by the SDK
 *
 */
public enum SocialType {
    /**
     * A facebook social account
     */
    FACEBOOK,
    /**
     * A google social account
     */
    GOOGLE,
    /**
     * An apple social account
     */
    APPLE,
    /**
     * A twitter social account
     */
    TWITTER,
    /**
     * A linkedin social account
     */
    LINKEDIN
}
