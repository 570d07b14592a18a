/*
 * Read-only holder of three strings; with no setters or constructor arguments, its fields stay
 * null unless populated reflectively.
 */
package com.teltatec.signalssdk.model;

public class InteractionResponse {
	private String checksum;
	private String sdkMode;
	private String envelope;

	public String getChecksum() {
		return checksum;
	}

	public String getSdkMode() {
		return sdkMode;
	}

	public String getEnvelope() {
		return envelope;
	}
}
