/*
 * Stateless holder whose two methods pass the category "product" and a constant tag name to
 * EventLogger.addTag, with no value attached.
 */
package com.teltatec.signalssdk.sdk.events;

import com.teltatec.signalssdk.sdk.EventLogger;

/**
 * A set of Product Events that can be recorded.
 */
public class ProductEvents {

    /** Report that that the add to cart button clicked */
    public void addToCart() {
        EventLogger.addTag("product", "add_to_cart");
    }

    /** Report that that the save for later button clicked */
    public void saveItem() {
        EventLogger.addTag("product", "save_item");
    }
}
