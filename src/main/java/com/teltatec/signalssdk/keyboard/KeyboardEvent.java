/*
 * Immutable record of one keyboard interaction on a text field. It holds the target, touch-down
 * and touch-up times in three longs each, touch coordinates, the field's own position, sensor
 * readings at touch-down, selection and text length, an operation code, a cursor index, the input
 * and a tag. Instances are made only through the nested builder, which fills values one setter at
 * a time and passes them all to the private constructor in build. toString renders every field,
 * including the private input, printing array fields by deep string conversion.
 */
package com.teltatec.signalssdk.keyboard;

import java.util.Arrays;

public class KeyboardEvent {

    public final int targetId;
    public final int targetType;
    /**
     * Each moment is kept as three separate longs; the class never relates or converts one to
     * another.
     */
    public final long touchDownSystemNano;
    public final long touchUpSystemNano;
    public final long touchDownTimeMilli;
    public final long touchUpTimeMilli;
    public final long touchDownTimeSysClock;
    public final long touchUpTimeSysClock;
    public final float x;
    public final float y;
    public final float rawX;
    public final float rawY;
    public final float editTextX;
    public final float editTextY;
    /**
     * Boxed arrays that may be null; toString prints a null array as "null" rather than throwing.
     */
    public final Double[] downAccelerometerValues;
    public final Double[] downGyroscopeValues;
    public final Double[] downLinearAccelerometerValues;
    public final int selectionStart;
    public final int selectionEnd;
    public final int length;


    /**
     * Stored as given; the class attaches no meaning to particular codes.
     */
    public final int operation;
    public final int cursorIndex;
    /**
     * Private with no getter, so toString is its only output.
     */
    private final String input;
    public final String tagName;

    /**
     * Parameter order differs from field order, with editTextX, editTextY and input placed before
     * x and y. build must pass arguments in exactly this order, and because the floats share a
     * type, a swap would still compile.
     */
    private KeyboardEvent(int targetId, int targetType, long touchDownSystemNano,
            long touchUpSystemNano, long touchDownTimeMilli, long touchUpTimeMilli,
            long touchDownTimeSysClock, long touchUpTimeSysClock, float editTextX, float editTextY,
            String input, float x, float y, float rawX, float rawY, int operation, int cursorIndex,
            String tagName, Double[] downAccelerometerValues, Double[] downGyroscopeValues,
            Double[] downLinearAccelerometerValues, int selectionStart, int selectionEnd,
            int length) {
        this.targetId = targetId;
        this.targetType = targetType;
        this.touchDownSystemNano = touchDownSystemNano;
        this.touchUpSystemNano = touchUpSystemNano;
        this.touchDownTimeMilli = touchDownTimeMilli;
        this.touchUpTimeMilli = touchUpTimeMilli;
        this.touchDownTimeSysClock = touchDownTimeSysClock;
        this.touchUpTimeSysClock = touchUpTimeSysClock;
        this.editTextX = editTextX;
        this.editTextY = editTextY;
        this.input = input;
        this.x = x;
        this.y = y;
        this.rawX = rawX;
        this.rawY = rawY;
        this.operation = operation;
        this.cursorIndex = cursorIndex;
        this.tagName = tagName;
        this.downAccelerometerValues = downAccelerometerValues;
        this.downGyroscopeValues = downGyroscopeValues;
        this.downLinearAccelerometerValues = downLinearAccelerometerValues;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        this.length = length;
    }

    /**
     * cursorIndex is printed under the label afterCursorIndex, so the log text and the field name
     * differ.
     */
    @Override
    public String toString() {
        return "KeyboardEvent(targetId=" + this.targetId + ", targetType=" + this.targetType
                + ", touchDownSystemNano=" + this.touchDownSystemNano + ", touchUpSystemNano="
                + this.touchUpSystemNano + ", touchDownTimeMilli=" + this.touchDownTimeMilli
                + ", touchUpTimeMilli=" + this.touchUpTimeMilli + ", touchDownTimeSysClock="
                + this.touchDownTimeSysClock + ", touchUpTimeSysClock=" + this.touchUpTimeSysClock
                + ", x=" + this.x + ", y=" + this.y + ", rawX=" + this.rawX + ", rawY=" + this.rawY
                + ", editTextX=" + this.editTextX + ", editTextY=" + this.editTextY
                + ", downAccelerometerValues=" + Arrays.deepToString(this.downAccelerometerValues)
                + ", downGyroscopeValues=" + Arrays.deepToString(this.downGyroscopeValues)
                + ", downLinearAccelerometerValues=" + Arrays.deepToString(
                this.downLinearAccelerometerValues) + ", selectionStart=" + this.selectionStart
                + ", selectionEnd=" + this.selectionEnd + ", length=" + this.length + ", operation="
                + this.operation + ", afterCursorIndex=" + this.cursorIndex + ", input=" + this.input
                + ", tagName=" + this.tagName + ")";
    }

    /**
     * Mutable, chainable builder: each setter stores its value and returns the same builder. build
     * may be called repeatedly, each time copying the current values into a new event.
     */
    static class KeyboardEventBuilder {
        /**
         * Sets the horizontal pair with the raw value first. setPosition below does the same for
         * the vertical pair, so both take the raw coordinate as their first argument.
         */
        KeyboardEventBuilder setRawPosition(float rawX, float x) {
            this.rawX = rawX;
            this.x = x;
            return this;
        }

        KeyboardEventBuilder setPosition(float rawY, float y) {
            this.rawY = rawY;
            this.y = y;
            return this;
        }

        KeyboardEventBuilder setTargetId(int id) {
            this.targetId = id;
            return this;
        }

        KeyboardEventBuilder setOperation(int operation) {
            this.operation = operation;
            return this;
        }

        KeyboardEventBuilder setCursorIndex(int cursorIndex) {
            this.cursorIndex = cursorIndex;
            return this;
        }

        KeyboardEventBuilder setTargetType(int type) {
            this.targetType = type;
            return this;
        }

        KeyboardEventBuilder setTouchUpSystemNano(long time) {
            this.touchUpSystemNano = time;
            return this;
        }

        KeyboardEventBuilder setTouchUpTimeMilli(long time) {
            this.touchUpTimeMilli = time;
            return this;
        }

        KeyboardEventBuilder setTouchUpTimeSysClock(long time) {
            this.touchUpTimeSysClock = time;
            return this;
        }

        KeyboardEventBuilder setInput(String input) {
            this.input = input;
            return this;
        }

        KeyboardEventBuilder setTagName(String tagName) {
            this.tagName = tagName;
            return this;
        }

        KeyboardEventBuilder setEditTextX(float editTextX) {
            this.editTextX = editTextX;
            return this;
        }

        KeyboardEventBuilder setEditTextY(float editTextY) {
            this.editTextY = editTextY;
            return this;
        }

        KeyboardEventBuilder setSelectionStart(int selectionStart) {
            this.selectionStart = selectionStart;
            return this;
        }

        KeyboardEventBuilder setSelectionEnd(int selectionEnd) {
            this.selectionEnd = selectionEnd;
            return this;
        }

        KeyboardEventBuilder setLength(int length) {
            this.length = length;
            return this;
        }

        /**
         * Fields with no setter, the three touch-down times and the three sensor arrays, go out at
         * their defaults: 0 for the times and null for the arrays.
         */
        public KeyboardEvent build() {
            return new KeyboardEvent(this.targetId, this.targetType, this.touchDownSystemNano,
                    this.touchUpSystemNano, this.touchDownTimeMilli, this.touchUpTimeMilli,
                    this.touchDownTimeSysClock, this.touchUpTimeSysClock, this.editTextX,
                    this.editTextY, this.input, this.x, this.y, this.rawX, this.rawY,
                    this.operation, this.cursorIndex, this.tagName, this.downAccelerometerValues,
                    this.downGyroscopeValues, this.downLinearAccelerometerValues,
                    this.selectionStart, this.selectionEnd, this.length);
        }

        private int targetId;
        private int targetType;
        private long touchDownSystemNano;
        private long touchUpSystemNano;
        private long touchDownTimeMilli;
        private long touchUpTimeMilli;
        private long touchDownTimeSysClock;
        private long touchUpTimeSysClock;
        /**
         * Coordinates default to -1 until set, so an event built without setRawPosition or
         * setPosition carries -1 for that pair.
         */
        private float x = -1;
        private float y = -1;
        private float rawX = -1;
        private float rawY = -1;
        /**
         * Operation and cursor index default to 0, as do selection and length below when never
         * set.
         */
        private int operation = 0;
        private int cursorIndex = 0;
        private String input;
        private String tagName;
        private float editTextX;
        private float editTextY;
        private Double[] downAccelerometerValues;
        private Double[] downGyroscopeValues;
        private Double[] downLinearAccelerometerValues;
        private int selectionStart;
        private int selectionEnd;
        private int length;
    }
}
