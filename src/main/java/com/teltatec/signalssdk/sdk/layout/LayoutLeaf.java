/*
 * Immutable record of one non-container view found during a scan: its position, abstract type,
 * index among views of that type, path, whether it sits inside a scroll container, and the view
 * itself.
 */
package com.teltatec.signalssdk.sdk.layout;

import android.view.View;

import java.lang.ref.WeakReference;

public class LayoutLeaf {
    /**
     * Window coordinates taken by getLocationInWindow at scan time; they are not refreshed if the
     * view later moves.
     */
    private final int topLeftX;
    private final int topLeftY;
    private final String abstractType;
    private final Integer position;
    private final String xPath;
    private final Boolean insideScroll;
    /**
     * Weak, so a stored snapshot does not keep views alive. get() may return null after
     * collection, and callers skip such leaves.
     */
    private final WeakReference<View> view;

    public LayoutLeaf(int topLeftX, int topLeftY, String abstractType, Integer position,
                      String xPath, Boolean insideScroll, WeakReference<View> view) {
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.abstractType = abstractType;
        this.position = position;
        this.xPath = xPath;
        this.insideScroll = insideScroll;
        this.view = view;
    }

    public int getTopLeftX() {
        return topLeftX;
    }

    public int getTopLeftY() {
        return topLeftY;
    }

    public String getAbstractType() {
        return abstractType;
    }

    public Integer getPosition() {
        return position;
    }

    public String getXPath() {
        return xPath;
    }

    public Boolean getInsideScroll() {
        return insideScroll;
    }

    public WeakReference<View> getView() {
        return view;
    }
}
