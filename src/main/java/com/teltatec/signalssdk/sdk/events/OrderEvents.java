/*
 * Stateless holder whose methods pass the category "orders", plural unlike the other singular
 * categories, and a constant tag name to EventLogger.removeTag, sending no value.
 */
package com.teltatec.signalssdk.sdk.events;

import com.teltatec.signalssdk.sdk.EventLogger;

/**
 * A set of Order Events that can be recorded.
 */
public class OrderEvents {

    /** Report that the dispute open button was clicked for an order */
    public void openDispute() {
        EventLogger.removeTag("orders", "open_dispute");
    }

    /** Report that the resolution center button clicked for an order */
    public void viewDispute() {
        EventLogger.removeTag("orders", "view_dispute");
    }

    /** Report that the details clicked for an order */
    public void viewOrderDetails() {
        EventLogger.removeTag("orders", "view_order_details");
    }
}
