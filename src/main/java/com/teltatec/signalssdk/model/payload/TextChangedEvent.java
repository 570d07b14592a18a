/*
 * Immutable record of one text change: a type string, two timestamps, a current length, and the
 * selection start and end. All are fixed at construction, and the class has no accessors.
 */
package com.teltatec.signalssdk.model.payload;

@SuppressWarnings("unused")
public class TextChangedEvent {
    private final String type;
    private final long epochTs;
    private final long eventTs;
    private final int currentLength;
    private final int selectionStart;
    private final int selectionEnd;

    public TextChangedEvent(String type, long epochTs, long eventTs, int currentLength, int selectionStart, int selectionEnd) {
        this.type = type;
        this.epochTs = epochTs;
        this.eventTs = eventTs;
        this.currentLength = currentLength;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }
}
