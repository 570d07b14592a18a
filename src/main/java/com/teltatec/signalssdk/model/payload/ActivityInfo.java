/*
 * Describes the screen context attached to a Gesture. Only checksum and activityName are required
 * and final. The remaining fields are filled in afterwards through setters that each return this,
 * so a caller can build one in a single chain, such as new ActivityInfo(sum,
 * name).setWidthPixels(1080).setHeightPixels(2340).
 */
package com.teltatec.signalssdk.model.payload;

@SuppressWarnings("unused")
public class ActivityInfo {
    private final String checksum;
    private final String activityName;
    /**
     * This field is a primitive, so an instance whose setter is never called holds 0.0. The
     * Integer and String fields below stay null until they are set.
     */
    private double snapshotsReduceFactor;
    private Integer widthPixels;
    private Integer heightPixels;
    private Integer realSizeX;
    private Integer realSizeY;
    private Integer deviceOrientation;
    private String isKeyboardGesture;
    private String keyboardTargetId;
    private String keyboardTargetType;

    public ActivityInfo(String checksum, String activityName) {
        this.checksum = checksum;
        this.activityName = activityName;
    }

    public ActivityInfo setSnapshotsReduceFactor(double snapshotsReduceFactor) {
        this.snapshotsReduceFactor = snapshotsReduceFactor;
        return this;
    }

    public ActivityInfo setWidthPixels(Integer widthPixels) {
        this.widthPixels = widthPixels;
        return this;
    }

    public ActivityInfo setHeightPixels(Integer heightPixels) {
        this.heightPixels = heightPixels;
        return this;
    }

    public ActivityInfo setRealSizeX(Integer realSizeX) {
        this.realSizeX = realSizeX;
        return this;
    }

    public ActivityInfo setRealSizeY(Integer realSizeY) {
        this.realSizeY = realSizeY;
        return this;
    }

    public ActivityInfo setDeviceOrientation(Integer deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
        return this;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this. The value is a
     * String, not a boolean.
     */
    public ActivityInfo setIsKeyboardGesture(String keyboardGesture) {
        isKeyboardGesture = keyboardGesture;
        return this;
    }

    public ActivityInfo setKeyboardTargetId(String keyboardTargetId) {
        this.keyboardTargetId = keyboardTargetId;
        return this;
    }

    public ActivityInfo setKeyboardTargetType(String keyboardTargetType) {
        this.keyboardTargetType = keyboardTargetType;
        return this;
    }
}
