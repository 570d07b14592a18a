/*
 * Holds the tool and touch-area measurements attached to a TouchSample: an int toolType plus four
 * float sizes and a float orientation.
 */
package com.teltatec.signalssdk.model.payload;

@SuppressWarnings("unused")
public class ToolInfo {
    private float toolMajor;
    private float toolMinor;
    private int toolType;
    private float touchMajor;
    private float touchMinor;
    private float touchOrientation;

    public ToolInfo(float toolMajor,
                    float toolMinor,
                    int toolType,
                    float touchMajor,
                    float touchMinor,
                    float touchOrientation) {
        this.toolMajor = toolMajor;
        this.toolMinor = toolMinor;
        this.toolType = toolType;
        this.touchMajor = touchMajor;
        this.touchMinor = touchMinor;
        this.touchOrientation = touchOrientation;
    }

    /**
     * Leaves every field at zero, which is why the fields are not final.
     */
    public ToolInfo() { }
}
