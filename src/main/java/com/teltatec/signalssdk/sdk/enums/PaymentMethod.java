package com.teltatec.signalssdk.sdk.enums;

/**
 * Enumeration defining different possible payment methods
 * supported by the SDK
 *
 */
public enum PaymentMethod {
    /**
     * Paying via PAYPAL option
     */
    PAYPAL,
    /**
     * Paying by credit card
     */
    CREDIT_CARD,
    /**
     * Paying via CASH option
     */
    CASH
}
