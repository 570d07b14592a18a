/*
 * Holds values fixed once, when the class first loads: the OS release, a random session UUID, the SDK version, the
 * default CDN and logs hosts built from byte arrays, and a device label made of manufacturer, brand and model joined
 * by hyphens.
 */
package com.teltatec.signalssdk.maint;

import android.os.Build;

import java.util.UUID;

public class Constants {
    public static final String osVersion = android.os.Build.VERSION.RELEASE;
    public static final String sessionUuid = UUID.randomUUID().toString();
    public static final String SDK_VERSION = "5.0.0a";
    /**
     * new String(byte[]) decodes with the platform default charset.
     */
    public static final String defaultCdnHost = new String(new byte[]{112, 49, 102, 45, 97, 115, 115, 101, 116, 115, 46, 112, 105, 110, 103, 111, 110, 101, 46, 99, 111, 109});
    public static final String defaultLogsHost = new String(new byte[]{112, 49, 102, 45, 97, 112, 105, 45, 108, 111, 103, 46, 112, 105, 110, 103, 111, 110, 101, 46, 99, 111, 109});
    public static final String deviceType = Build.MANUFACTURER + '-' + Build.BRAND + '-' + Build.MODEL;
    /**
     * Not final, unlike the fields above, so this and the next value can be reassigned at runtime.
     */
    public static double METRICS_ENABLED_FACTOR = 0.01;
    public static double REMOTE_LOG_ENABLED_FACTOR = 0.01;
}
