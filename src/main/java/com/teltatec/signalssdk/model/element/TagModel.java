/*
 * Holds one optional tag name, with no setter or constructor argument.
 */
package com.teltatec.signalssdk.model.element;

import androidx.annotation.Nullable;

public class TagModel {
	@Nullable
	private String name;

	@Nullable
	public String getName() {
		return name;
	}
}
