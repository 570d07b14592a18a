/*
 * Lists the element attributes that a UI element description can carry. Each one is paired with
 * the string key under which the client config's attribute filters are looked up.
 */
package com.teltatec.signalssdk.sdk.layout;

public enum LayoutAttribute {
    SCREEN("screen"),
    ELEMENT_ID("elementId"),
    ABSTRACT_TYPE("abstractType"),
    OBJECT_TYPE("objectType"),
    ACCESSIBILITY_TYPE("accessibilityType"),
    POSITION_BY_ABSTRACT_TYPE("positionByAbstractType"),
    XPATH("xPath"),
    IS_INSIDE_SCROLL("isInsideScroll"),
    TOP_LEFT_X("topLeftX"),
    TOP_LEFT_Y("topLeftY"),
    ACTUAL_WIDTH("actualWidth"),
    ACTUAL_HEIGHT("actualHeight"),
    WIDTH("width"),
    HEIGHT("height"),
    CONTENT_DESCRIPTION("contentDescription"),
    TAG("tag"),
    ACCESSIBILITY_ELEMENT("accessibilityElement"),
    BUTTON_LABEL("buttonLabel"),
    PLACEHOLDER("placeholder"),
    INPUT_TYPE("inputType");

    /**
     * The filter lookup key returned by getValue, e.g. XPATH gives "xPath". It is not the enum
     * constant's name.
     */
    private final String value;

    LayoutAttribute(String name) {
        value = name;
    }

    public String getValue() {
        return value;
    }
}
