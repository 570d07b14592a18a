/*
 * Holds four process-wide default collections, all empty at class load. The fields are static and
 * final, which fixes only the references: any code can change their contents, and every user sees
 * those changes.
 */
package com.teltatec.signalssdk.collector;

import com.teltatec.signalssdk.model.config.CallbackHandler;
import com.teltatec.signalssdk.model.config.EventCatalog;
import com.teltatec.signalssdk.model.element.EventTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharedRegistry {
    public static final Set<String> defaultMetadataBlacklist = new HashSet<>();
    public static final EventCatalog defaultBehavioralBlacklist = new EventCatalog();
    public static final HashMap<String, CallbackHandler> defaultUiElementFilters = new HashMap<>();
    public static final List<EventTag> defaultUiControl = new ArrayList<>();
}
