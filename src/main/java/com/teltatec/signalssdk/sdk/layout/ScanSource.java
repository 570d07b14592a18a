/*
 * Tells the scanner what triggered a layout scan, which selects the scan delay and whether the
 * rescan interval applies.
 */
package com.teltatec.signalssdk.sdk.layout;

public enum ScanSource {
    FRAGMENT,
    SCROLL,
    GLOBAL_CHANGE,
    INIT
}
