/*
 * Classifies a fling into a direction code from the slope between its start and end raw screen
 * points and the sign of the fling velocity along the dominant axis.
 */
package com.teltatec.signalssdk.gesture;

import android.view.MotionEvent;

class FlingGesture {

    private final int direction;

    public FlingGesture(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
        // Slope
        boolean horizontal = false;
        boolean vertical = false;

        // A zero x delta would divide by zero, so the test is skipped and horizontal stays false;
        // e.g. dx=100, dy=20 gives slope 0.2, under 0.25, so horizontal.
        if ((ev1.getRawX() - ev2.getRawX()) != 0) {
            horizontal = ((Math.abs((ev1.getRawY() - ev2.getRawY()) / (ev1.getRawX() - ev2.getRawX()))) < 0.25);
        }

        if ((ev1.getRawY() - ev2.getRawY()) != 0) {
            vertical = ((Math.abs((ev1.getRawX() - ev2.getRawX()) / (ev1.getRawY() - ev2.getRawY()))) < 0.25);
        }

        if (horizontal) {
            this.direction = (velocityX > 0) ? 1 : 2;
        } else {
            if (vertical) {
                this.direction = (velocityY > 0) ? 3 : 4;
            } else {
                // Reached by diagonal or zero-length moves, where neither slope is under 0.25.
                this.direction = 5;
            }
        }
    }

    public int getDirection() {
        return direction;
    }
}
