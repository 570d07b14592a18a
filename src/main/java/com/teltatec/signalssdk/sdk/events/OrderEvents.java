/*
 * Stateless holder whose methods pass the category "orders", plural unlike the other singular
 * categories, and a constant tag name to EventLogger.addTag, sending no value.
 */
package com.teltatec.signalssdk.sdk.events;

import com.teltatec.signalssdk.sdk.EventLogger;

/**
 * A set of Order Events that can be recorded.
 */
public class OrderEvents {

    /** Report that the dispute open button was clicked for an order */
    public void openDispute() {
        EventLogger.addTag("orders", "open_dispute");
    }

    /** Report that the resolution center button clicked for an order */
    public void viewDispute() {
        EventLogger.addTag("orders", "view_dispute");
    }

    /** Report that the details clicked for an order */
    public void viewOrderDetails() {
        EventLogger.addTag("orders", "view_order_details");
    }
}
