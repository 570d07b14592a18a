/*
 * Records typing activity on one text element: identifiers, a type code, a name, a counter, its
 * TextChangedEvent list and an optional UiControl. Every field except identified is fixed in the
 * constructor.
 */
package com.teltatec.signalssdk.model.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.json.JsonField;
import com.teltatec.signalssdk.model.element.UiControl;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class KeyboardInteraction {
    private final String stId;
    private final String elementId;
    private final int type;
    private final String name;
    private final int counter;
    @JsonField(type = ArrayList.class, value = TextChangedEvent.class)
    private final List<TextChangedEvent> events;
    @JsonField(complex = true, type = UiControl.class)
    @Nullable
    private final UiControl uiControl;
    /**
     * Starts false and changes only through the static setIdentified.
     */
    private boolean identified;

    public KeyboardInteraction(String stId, String elementId, int type, String name, int counter, List<TextChangedEvent> events, @Nullable UiControl uiControl) {
        this.stId = stId;
        this.elementId = elementId;
        this.type = type;
        this.name = name;
        this.counter = counter;
        this.events = events;
        this.uiControl = uiControl;
    }

    public static void setIdentified(@NonNull List<KeyboardInteraction> interactions, boolean identified) {
        for (KeyboardInteraction interaction : interactions) {
            interaction.identified = identified;
        }
    }

    public List<TextChangedEvent> getEvents() { return events; }
}
