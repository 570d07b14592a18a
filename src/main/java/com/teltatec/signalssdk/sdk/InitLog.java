/*
 * Holds the identifiers present at SDK initialization: timestamp, SDK version, user, app session,
 * instance and device. All fields are final and have no getters. They are exposed only through
 * toString, which prints each one as name=value, with null values shown as the text null.
 */
package com.teltatec.signalssdk.sdk;

/**
 * Holds the details of an initialization log entry.
 */
public class InitLog {

    private final long timestamp;
    private final String sdkVersion;
    private final String userId;
    private final String appSessionId;
    private final String instanceUUID;
    private final String deviceId;

    public InitLog(long timestamp, String sdkVersion, String userId, String appSessionId, String instanceUUID, String deviceId) {
        this.timestamp = timestamp;
        this.sdkVersion = sdkVersion;
        this.userId = userId;
        this.appSessionId = appSessionId;
        this.instanceUUID = instanceUUID;
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "InitLog(timestamp=" + this.timestamp + ", sdkVersion=" + this.sdkVersion + ", userId=" + this.userId + ", appSessionId=" + this.appSessionId + ", instanceUUID=" + this.instanceUUID + ", deviceId=" + this.deviceId + ")";
    }
}
