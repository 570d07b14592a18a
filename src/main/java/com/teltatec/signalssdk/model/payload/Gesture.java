/*
 * Immutable record of one touch gesture: a type code, two timestamps, a counter, its TouchSample
 * snapshots, an ActivityInfo and an optional UiControl. All fields are set once in the
 * constructor, and the class declares no getters.
 */
package com.teltatec.signalssdk.model.payload;

import androidx.annotation.Nullable;

import com.teltatec.signalssdk.json.JsonField;
import com.teltatec.signalssdk.model.element.UiControl;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Gesture {
    private final int type;
    private final long timestamp;
    private final long epochTs;
    private final int counter;
    @JsonField(type = ArrayList.class, value = TouchSample.class)
    private final List<TouchSample> snapshots;
    @JsonField(complex = true)
    private final ActivityInfo additionalData;
    @JsonField(complex = true, type = UiControl.class)
    @Nullable
    private final UiControl uiControl;

    public Gesture(int type, long timestamp, long epochTs, int counter, List<TouchSample> snapshots, ActivityInfo additionalData, @Nullable UiControl uiControl) {
        this.type = type;
        this.timestamp = timestamp;
        this.epochTs = epochTs;
        this.counter = counter;
        this.snapshots = snapshots;
        this.additionalData = additionalData;
        this.uiControl = uiControl;
    }
}
