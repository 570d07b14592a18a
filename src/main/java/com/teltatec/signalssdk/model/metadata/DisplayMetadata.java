/*
 * Holds a device's screen measurements, all as strings. The no-argument constructor leaves every
 * field null. PayloadRequest turns an instance into JSON through JsonUtils and merges the
 * resulting entries into its flat device attributes.
 */
package com.teltatec.signalssdk.model.metadata;

public class DisplayMetadata {

    private String density;
    private String densityDpi;
    private String heightPixels;
    private String scaledDensity;
    private String widthPixels;
    private String xdpi;
    private String ydpi;

    public DisplayMetadata(){}

    public DisplayMetadata(String density, String densityDpi, String heightPixels, String scaledDensity, String widthPixels, String xdpi, String ydpi) {
        this.density = density;
        this.densityDpi = densityDpi;
        this.heightPixels = heightPixels;
        this.scaledDensity = scaledDensity;
        this.widthPixels = widthPixels;
        this.xdpi = xdpi;
        this.ydpi = ydpi;
    }
}
