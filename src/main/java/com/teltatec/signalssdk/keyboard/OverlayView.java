/*
 * View subclass that adds nothing to the base View's behavior.
 */
package com.teltatec.signalssdk.keyboard;

import android.content.Context;
import android.view.View;

class OverlayView extends View {

    OverlayView(Context context) {
        super(context);
    }
}
