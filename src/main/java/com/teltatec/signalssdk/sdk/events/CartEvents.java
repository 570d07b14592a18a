/*
 * Stateless holder whose three no-argument methods each pass the category "cart" and a constant
 * tag name to EventLogger.addTag, sending no value and keeping no state between calls.
 */
package com.teltatec.signalssdk.sdk.events;

import com.teltatec.signalssdk.sdk.EventLogger;

/**
 * A set of Cart Events that can be recorded.
 */
public class CartEvents {

    /** Report that that the cart was cleared */
    public void clearCart() {
        EventLogger.addTag("cart", "clear_cart");
    }

    /** Report that that the item was deleted */
    public void deleteItem() {
        EventLogger.addTag("cart", "delete_item");
    }

    /** Report that the user clicked to view the checkout screen */
    public void goToCheckout() {
        EventLogger.addTag("cart", "go_to_checkout");
    }
}
