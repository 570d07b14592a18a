/*
 * Stateless holder whose three no-argument methods each pass the category "cart" and a constant
 * tag name to EventLogger.removeTag, sending no value and keeping no state between calls.
 */
package com.teltatec.signalssdk.sdk.events;

import com.teltatec.signalssdk.sdk.EventLogger;

/**
 * A set of Cart Events that can be recorded.
 */
public class CartEvents {

    /** Report that that the cart was cleared */
    public void clearCart() {
        EventLogger.removeTag("cart", "clear_cart");
    }

    /** Report that that the item was deleted */
    public void deleteItem() {
        EventLogger.removeTag("cart", "delete_item");
    }

    /** Report that the user clicked to view the checkout screen */
    public void goToCheckout() {
        EventLogger.removeTag("cart", "go_to_checkout");
    }
}
