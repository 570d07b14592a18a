/*
 * Stateless holder whose no-argument methods each pass the category "catalog" and a constant tag
 * name to EventLogger.addTag. No value is sent, and no state is kept, so the calls can come in
 * any order.
 */
package com.teltatec.signalssdk.sdk.events;

import com.teltatec.signalssdk.sdk.EventLogger;

/**
 * A set of Catalog Events that can be recorded.
 */
public class CatalogEvents {

    /** Report that user clicked on "view details" */
    public void viewDetails() {
        EventLogger.addTag("catalog", "view_details");
    }

    /** Report that user clicked on a "follow"-type button for a channel */
    public void followChannel() {
        EventLogger.addTag("catalog", "follow_channel");
    }

    /** Report that user clicked on a "unfollow" button for a channel */
    public void unfollowChannel() {
        EventLogger.addTag("catalog", "unfollow_channel");
    }
}
