/*
 * Immutable carrier of five session-start values, all set once in the constructor; only stToken
 * has a getter, so the other four can be read only reflectively.
 */
package com.teltatec.signalssdk.model;

public class InitSessionPayload {
	private final String username;
	private final String applicationId;
	private final String deviceType;
	private final String deviceId;
	private final String stToken;

	public InitSessionPayload(String username, String applicationId, String deviceType, String deviceId, String stToken) {
		this.username = username;
		this.applicationId = applicationId;
		this.deviceType = deviceType;
		this.deviceId = deviceId;
		this.stToken = stToken;
	}

	public String getStToken(){
		return stToken;
	}
}
