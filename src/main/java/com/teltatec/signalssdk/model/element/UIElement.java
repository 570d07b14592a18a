/*
 * Describes one on-screen element by its screen, identifiers, type names, position, size and
 * accessibility or input attributes, every one nullable. Instances come from the twenty-argument
 * constructor, the no-arg constructor (all null), or the nested builder, which collects the same
 * fields and passes them to that constructor. matches treats another element as a pattern: every
 * field the pattern sets must equal this element's value, and the pattern's null fields are
 * ignored.
 */
package com.teltatec.signalssdk.model.element;

import androidx.annotation.Nullable;

/**
 * Fields use boxed types so that null can mean "not set"; matches relies on this, because a
 * primitive always carries a value and would always be compared.
 */
public class UIElement {
	@Nullable
	private String screen;
	@Nullable
	private String elementId;
	@Nullable
	private String abstractType;
	@Nullable
	private String objectType;
	@Nullable
	private String accessibilityType;
	@Nullable
	private Integer positionByAbstractType;
	@Nullable
	private String xPath;
	@Nullable
	private Boolean isInsideScroll;
	@Nullable
	private Integer topLeftX;
	@Nullable
	private Integer topLeftY;
	/**
	 * actualWidth/actualHeight and width/height are stored and compared independently; nothing
	 * here derives one pair from the other.
	 */
	@Nullable
	private Integer actualWidth;
	@Nullable
	private Integer actualHeight;
	@Nullable
	private Integer width;
	@Nullable
	private Integer height;
	@Nullable
	private String contentDescription;
	@Nullable
	private String tag;
	@Nullable
	private Boolean accessibilityElement;
	@Nullable
	private String buttonLabel;
	@Nullable
	private String placeholder;
	@Nullable
	private String inputType;

	/**
	 * Returns a fresh builder with all fields null; the builder's constructor is package-private,
	 * so code outside this package must start here.
	 */
	public static UIElementBuilder newBuilder() {
		return new UIElementBuilder();
	}

	/**
	 * Arguments are positional, and six Integers run in a row from topLeftX to height, so a
	 * swapped pair compiles and only shows up as wrong data; build passes them in declaration
	 * order.
	 */
	public UIElement(@Nullable String screen, @Nullable String elementId, @Nullable String abstractType, @Nullable String objectType, @Nullable String accessibilityType, @Nullable Integer positionByAbstractType, @Nullable String xPath, @Nullable Boolean isInsideScroll, @Nullable Integer topLeftX, @Nullable Integer topLeftY, @Nullable Integer actualWidth, @Nullable Integer actualHeight, @Nullable Integer width, @Nullable Integer height, @Nullable String contentDescription, @Nullable String tag, @Nullable Boolean accessibilityElement, @Nullable String buttonLabel, @Nullable String placeholder, @Nullable String inputType) {
		this.screen = screen;
		this.elementId = elementId;
		this.abstractType = abstractType;
		this.objectType = objectType;
		this.accessibilityType = accessibilityType;
		this.positionByAbstractType = positionByAbstractType;
		this.xPath = xPath;
		this.isInsideScroll = isInsideScroll;
		this.topLeftX = topLeftX;
		this.topLeftY = topLeftY;
		this.actualWidth = actualWidth;
		this.actualHeight = actualHeight;
		this.width = width;
		this.height = height;
		this.contentDescription = contentDescription;
		this.tag = tag;
		this.accessibilityElement = accessibilityElement;
		this.buttonLabel = buttonLabel;
		this.placeholder = placeholder;
		this.inputType = inputType;
	}

	/**
	 * Leaves every field null, so when such an element is passed to matches it accepts every
	 * non-null element.
	 */
	public UIElement() {}

	/**
	 * Mutable, unsynchronized collector of the same twenty fields; every setter returns the
	 * builder for chaining, and unset fields reach build as null.
	 */
	public static class UIElementBuilder {
		private String screen;
		private String elementId;
		private String abstractType;
		private String objectType;
		private String accessibilityType;
		private Integer positionByAbstractType;
		private String xPath;
		private Boolean isInsideScroll;
		private Integer topLeftX;
		private Integer topLeftY;
		private Integer actualWidth;
		private Integer actualHeight;
		private Integer width;
		private Integer height;
		private String contentDescription;
		private String tag;
		private Boolean accessibilityElement;
		private String buttonLabel;
		private String placeholder;
		private String inputType;

		UIElementBuilder() {
		}

		public UIElementBuilder setScreen(@Nullable String screen) {
			this.screen = screen;
			return this;
		}

		public UIElementBuilder setElementId(@Nullable String elementId) {
			this.elementId = elementId;
			return this;
		}

		public UIElementBuilder setAbstractType(@Nullable String abstractType) {
			this.abstractType = abstractType;
			return this;
		}

		public UIElementBuilder setObjectType(@Nullable String objectType) {
			this.objectType = objectType;
			return this;
		}

		public UIElementBuilder setAccessibilityType(@Nullable String accessibilityType) {
			this.accessibilityType = accessibilityType;
			return this;
		}

		public UIElementBuilder setPositionByAbstractType(@Nullable Integer positionByAbstractType) {
			this.positionByAbstractType = positionByAbstractType;
			return this;
		}

		public UIElementBuilder setXPath(@Nullable String xPath) {
			this.xPath = xPath;
			return this;
		}

		/**
		 * Named setInsideScroll rather than setIsInsideScroll, but it writes the isInsideScroll
		 * field.
		 */
		public UIElementBuilder setInsideScroll(@Nullable Boolean insideScroll) {
			isInsideScroll = insideScroll;
			return this;
		}

		public UIElementBuilder setTopLeftX(@Nullable Integer topLeftX) {
			this.topLeftX = topLeftX;
			return this;
		}

		public UIElementBuilder setTopLeftY(@Nullable Integer topLeftY) {
			this.topLeftY = topLeftY;
			return this;
		}

		public UIElementBuilder setActualWidth(@Nullable Integer actualWidth) {
			this.actualWidth = actualWidth;
			return this;
		}

		public UIElementBuilder setActualHeight(@Nullable Integer actualHeight) {
			this.actualHeight = actualHeight;
			return this;
		}

		public UIElementBuilder setWidth(@Nullable Integer width) {
			this.width = width;
			return this;
		}

		public UIElementBuilder setHeight(@Nullable Integer height) {
			this.height = height;
			return this;
		}

		public UIElementBuilder setContentDescription(@Nullable String contentDescription) {
			this.contentDescription = contentDescription;
			return this;
		}

		public UIElementBuilder setTag(@Nullable String tag) {
			this.tag = tag;
			return this;
		}

		public UIElementBuilder setAccessibilityElement(@Nullable Boolean accessibilityElement) {
			this.accessibilityElement = accessibilityElement;
			return this;
		}

		public UIElementBuilder setButtonLabel(@Nullable String buttonLabel) {
			this.buttonLabel = buttonLabel;
			return this;
		}

		public UIElementBuilder setPlaceholder(@Nullable String placeholder) {
			this.placeholder = placeholder;
			return this;
		}

		public UIElementBuilder setInputType(@Nullable String inputType) {
			this.inputType = inputType;
			return this;
		}

		/**
		 * Reads the builder's current values on each call, so one builder can build, take another
		 * setter call, and build again, giving two separate UIElements.
		 */
		public UIElement build() {
			return new UIElement(screen, elementId, abstractType, objectType, accessibilityType, positionByAbstractType, xPath, isInsideScroll, topLeftX, topLeftY, actualWidth, actualHeight, width, height, contentDescription, tag, accessibilityElement, buttonLabel, placeholder, inputType);
		}

        @Override
        public String toString() {
            // Debug text of the pending values; null fields print as the word null through string
            // concatenation.
            return "UIElement.UIElementBuilder(screen=" + this.screen + ", elementId=" + this.elementId + ", abstractType=" + this.abstractType + ", objectType=" + this.objectType + ", accessibilityType=" + this.accessibilityType + ", positionByAbstractType=" + this.positionByAbstractType + ", xPath=" + this.xPath + ", isInsideScroll=" + this.isInsideScroll + ", topLeftX=" + this.topLeftX + ", topLeftY=" + this.topLeftY + ", actualWidth=" + this.actualWidth + ", actualHeight=" + this.actualHeight + ", width=" + this.width + ", height=" + this.height + ", contentDescription=" + this.contentDescription + ", tag=" + this.tag + ", accessibilityElement=" + this.accessibilityElement + ", buttonLabel=" + this.buttonLabel + ", placeholder=" + this.placeholder + ", inputType=" + this.inputType + ")";
        }
	}

	// Fields left null in the other element act as wildcards
	public boolean matches(UIElement other) {
		// The same instance matches itself without any field comparison.
		if (this == other) {
			return true;
		}
		// A null pattern matches nothing, unlike a pattern whose fields are all null.
		if (other == null) {
			return false;
		}

		// Each block calls equals on the pattern's non-null value, so a null here never satisfies
		// a set field: pattern screen "Login" against this screen null gives "Login".equals(null),
		// which is false.
		if (other.screen != null) {
			if (!other.screen.equals(this.screen)) {
				return false;
			}
		}

		// Only the pattern's fields are checked, so the relation is one-way: pattern {screen
		// Login} matches {screen Login, elementId btn}, but with the two swapped it fails here,
		// since "btn".equals(null) is false.
		if (other.elementId != null) {
			if (!other.elementId.equals(this.elementId)) {
				return false;
			}
		}

		if (other.abstractType != null) {
			if (!other.abstractType.equals(this.abstractType)) {
				return false;
			}
		}

		if (other.objectType != null) {
			if (!other.objectType.equals(this.objectType)) {
				return false;
			}
		}

		if (other.accessibilityType != null) {
			if (!other.accessibilityType.equals(this.accessibilityType)) {
				return false;
			}
		}

		// Integer.equals compares values, so 128 matches 128 even when the two boxes are distinct
		// objects, which == would not guarantee.
		if (other.positionByAbstractType != null) {
			if (!other.positionByAbstractType.equals(this.positionByAbstractType)) {
				return false;
			}
		}

		if (other.xPath != null) {
			if (!other.xPath.equals(this.xPath)) {
				return false;
			}
		}

		if (other.isInsideScroll != null) {
			if (!other.isInsideScroll.equals(this.isInsideScroll)) {
				return false;
			}
		}

		// Coordinates and sizes must be exactly equal, with no tolerance, so an element shifted or
		// resized by one pixel no longer matches a pattern that sets them.
		if (other.topLeftX != null) {
			if (!other.topLeftX.equals(this.topLeftX)) {
				return false;
			}
		}

		if (other.topLeftY != null) {
			if (!other.topLeftY.equals(this.topLeftY)) {
				return false;
			}
		}

		if (other.actualWidth != null) {
			if (!other.actualWidth.equals(this.actualWidth)) {
				return false;
			}
		}

		if (other.actualHeight != null) {
			if (!other.actualHeight.equals(this.actualHeight)) {
				return false;
			}
		}

		if (other.width != null) {
			if (!other.width.equals(this.width)) {
				return false;
			}
		}

		if (other.height != null) {
			if (!other.height.equals(this.height)) {
				return false;
			}
		}

		if (other.contentDescription != null) {
			if (!other.contentDescription.equals(this.contentDescription)) {
				return false;
			}
		}

		if (other.tag != null) {
			if (!other.tag.equals(this.tag)) {
				return false;
			}
		}

		if (other.accessibilityElement != null) {
			if (!other.accessibilityElement.equals(this.accessibilityElement)) {
				return false;
			}
		}

		if (other.buttonLabel != null) {
			if (!other.buttonLabel.equals(this.buttonLabel)) {
				return false;
			}
		}

		if (other.placeholder != null) {
			if (!other.placeholder.equals(this.placeholder)) {
				return false;
			}
		}

		// The last check returns its result directly rather than falling through; the outcome is
		// the same as in the other blocks.
		if (other.inputType != null) {
			return other.inputType.equals(this.inputType);
		}

		// Reached only when every field the pattern sets agreed with this element.
		return true;
	}
}
