/*
 * Captures an edit text's id, input type, tag and screen position at one moment, so a later edit
 * text can be checked against it. That check succeeds only when all five values agree.
 */
package com.teltatec.signalssdk.keyboard;

import android.widget.EditText;

import androidx.annotation.NonNull;

/***
 * This class holds elements that identify an edittext: its id, input type, tag and
 * screen location.
**/
class KeyPressSnapshot {

    private final int targetId;
    private final int inputType;
    private final String tagName;
    private final float locationX;
    private final float locationY;

    private String getTagOrDefault(@NonNull EditText e) {
        // A null tag compares as the literal "untagged"; any other tag compares by its
        // String.valueOf text.
        return e.getTag() != null ? String.valueOf(e.getTag()) : "untagged";
    }

    private int[] getScreenLocation(@NonNull EditText e) {
        int[] editTextLocation = new int[2];
        e.getLocationOnScreen(editTextLocation);
        return editTextLocation;
    }

    public KeyPressSnapshot(int targetId, int inputType, String tagName, float locationX,
            float locationY) {
        this.targetId = targetId;
        this.inputType = inputType;
        this.tagName = tagName;
        this.locationX = locationX;
        this.locationY = locationY;
    }

    boolean matches(@NonNull EditText e) {
        int[] editTextScreenLocation = getScreenLocation(e);
        // Integer screen coordinates are widened to float and compared exactly. A snapshot at
        // (120.0, 640.0) fails against the same field scrolled to y=600.
        return e.getId() == this.targetId && e.getInputType() == this.inputType
                && this.getTagOrDefault(e).equals(this.tagName)
                && editTextScreenLocation[0] == this.locationX
                && editTextScreenLocation[1] == this.locationY;
    }
}
