/*
 * ElementData subtype built from a UI element, enriched data and tags. The tags field is
 * transient, so JsonUtils skips it, while the inherited fields are still included.
 */
package com.teltatec.signalssdk.model.element;

import androidx.annotation.Nullable;

import com.teltatec.signalssdk.json.JsonClass;

import java.util.List;
import java.util.Map;

@JsonClass(extendsClass = true)
public class UiControl extends ElementData {
	@Nullable
	private final transient List<TagModel> tags;

	public UiControl(@Nullable UIElement uiElement, @Nullable Map<String, String> enrichedData, @Nullable List<TagModel> tags) {
		super(uiElement, enrichedData);
		this.tags = tags;
	}

	@Nullable
	public List<TagModel> getTags() {
		return tags;
	}
}
