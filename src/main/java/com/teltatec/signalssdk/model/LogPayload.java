/*
 * Immutable record of one remote log entry: device and app identity, client and OS version,
 * package and app version, plus error details (code, message, request URL, stack trace) and a
 * count. All fifteen values are fixed at construction and there are no getters, so the fields can
 * be read only reflectively.
 */
package com.teltatec.signalssdk.model;

import com.teltatec.signalssdk.json.JsonField;

public class LogPayload {
	private final String deviceId;
	private final String appId;
	private final String instanceUUID;
	private final String pointerServerUrl;
	private final String clientVersion;
	private final String deviceType;
	/**
	 * The only field in this class with a JsonField annotation, which gives this value the name
	 * sdk_int rather than its Java field name.
	 */
	@JsonField(name = "sdk_int")
	private final int androidVersion;
	private final String packageName;
	private final int appVersionCode;
	private final String appVersionName;
	private final int logsCount;
	private final int errorCode;
	private final String message;
	private final String requestUrl;
	private final String stackTrace;

	/**
	 * Arguments are positional, and the four int parameters are spread among strings, so swapping
	 * two of them still compiles.
	 */
	public LogPayload(String deviceId,
					  String appId,
					  String instanceUUID,
					  String pointerServerUrl,
					  String clientVersion,
					  String deviceType,
					  int androidVersion,
					  String packageName,
					  int appVersionCode,
					  String appVersionName,
					  int logsCount,
					  int errorCode,
					  String message,
					  String requestUrl,
					  String stackTrace) {
		this.deviceId = deviceId;
		this.appId = appId;
		this.instanceUUID = instanceUUID;
		this.pointerServerUrl = pointerServerUrl;
		this.clientVersion = clientVersion;
		this.deviceType = deviceType;
		this.androidVersion = androidVersion;
		this.packageName = packageName;
		this.appVersionCode = appVersionCode;
		this.appVersionName = appVersionName;
		this.logsCount = logsCount;
		this.errorCode = errorCode;
		this.message = message;
		this.requestUrl = requestUrl;
		this.stackTrace = stackTrace;
	}
}
