/*
 * ElementData subtype that adds an optional list of TagModel entries. With only the implicit
 * constructor, tagConfig stays null unless set reflectively.
 */
package com.teltatec.signalssdk.model.element;

import androidx.annotation.Nullable;

import com.teltatec.signalssdk.json.JsonClass;
import com.teltatec.signalssdk.json.JsonField;

import java.util.ArrayList;
import java.util.List;

@JsonClass(extendsClass = true)
public class EventTag extends ElementData {
	@Nullable
	@JsonField(type = ArrayList.class, value = TagModel.class)
	private List<TagModel> tagConfig;

	@Nullable
	public List<TagModel> getTagConfig() {
		return tagConfig;
	}
}
