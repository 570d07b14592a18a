/*
 * Abstract base for element payloads that pair an optional UIElement with an optional
 * string-to-string map of enriched data. The JsonField annotations record UIElement as a complex
 * type and HashMap as the map type.
 */
package com.teltatec.signalssdk.model.element;

import androidx.annotation.Nullable;

import com.teltatec.signalssdk.json.JsonField;

import java.util.HashMap;
import java.util.Map;

public abstract class ElementData {
	@Nullable
	@JsonField(complex = true, type = UIElement.class)
	private UIElement uiElement;
	@Nullable
	@JsonField(type = HashMap.class)
	private Map<String, String> enrichedData;

	/**
	 * Leaves both fields null; EventTag declares no constructor, so it always goes through this
	 * one.
	 */
	public ElementData() {}

	public ElementData(@Nullable UIElement uiElement, @Nullable Map<String, String> enrichedData) {
		this.uiElement = uiElement;
		this.enrichedData = enrichedData;
	}

	@Nullable
	public UIElement getUiElement() {
		return uiElement;
	}

	@Nullable
	public Map<String, String> getEnrichedData() {
		return enrichedData;
	}
}
