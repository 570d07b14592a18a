/*
 * Classifies a scroll between two events into a swipe code from the slope of the move and the sign
 * of its dominant delta. Horizontal wins when both tests could apply; a move that passes neither
 * gets 0 and a warning.
 */
package com.teltatec.signalssdk.gesture;

import android.view.MotionEvent;

import com.teltatec.signalssdk.util.Logger;

class ScrollGesture {
    private final int gestureType;

    public ScrollGesture(MotionEvent ev1, MotionEvent ev2) {
        boolean swipeLeft = false;
        boolean swipeRight = false;
        boolean swipeUp = false;
        boolean swipeDown = false;

        // Slope
        boolean horizontal = false;
        boolean vertical = false;

        if ((ev1.getRawX() - ev2.getRawX()) != 0) {
            horizontal = ((Math.abs((ev1.getRawY() - ev2.getRawY()) / (ev1.getRawX() - ev2.getRawX()))) < 0.25);
        }

        if ((ev1.getRawY() - ev2.getRawY()) != 0) {
            // The vertical test is looser than the horizontal one: e.g. dx=20, dy=50 fails
            // horizontal with 2.5 but gives 0.4 here, under 0.5, so deltaY's sign decides.
            vertical = ((Math.abs((ev1.getRawX() - ev2.getRawX()) / (ev1.getRawY() - ev2.getRawY()))) < 0.5);
        }

        // Deltas run from start to end, so a negative deltaX is a leftward move and a positive
        // deltaY a downward one in screen coordinates.
        double deltaX = (ev2.getRawX() - ev1.getRawX());
        double deltaY = (ev2.getRawY() - ev1.getRawY());

        if (horizontal) {
            swipeLeft = (deltaX < 0);
            swipeRight = !swipeLeft;
        } else {
            if (vertical) {
                swipeDown = (deltaY > 0);
                swipeUp = !swipeDown;
            }
        }

        if (swipeLeft) this.gestureType = 6;
        else if (swipeRight) this.gestureType = 7;
        else if (swipeDown) this.gestureType = 8;
        else if (swipeUp) this.gestureType = 9;
        else {
            // Diagonal or zero-length moves end up here, e.g. dx=40, dy=40 gives slope 1 in both
            // tests.
            Logger.warn("failed to determine the gesture type");
            this.gestureType = 0;
        }
    }

    public int getGestureType() {
        return gestureType;
    }
}
