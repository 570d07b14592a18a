package com.teltatec.signalssdk.keyboard.layout;

import android.graphics.PointF;

import java.util.List;

/**
 * Notice: Keys are matched in the order of the layouts returned by {@link #getLayouts()}.
 */
public abstract class KeyboardLayout {

    /**
     * The first layout containing the character wins; (-1, -1) means it was found in none.
     */
    private PointF findPosition(char c, List<char[][]> layouts) {
        for (char[][] layoutRows : layouts) {
            PointF position = findInLayout(layoutRows, c);
            if (position != null) {
                return position;
            }
        }

        return new PointF(-1, -1);
    }

    private PointF findInLayout(char[][] layout, char c){
        if(layout != null) {
            for (int y = 0; y < layout.length; y++) {
                for (int x = 0; x < layout[y].length; x++) {
                    if (c == layout[y][x]) {
                        // Coordinates are normalized to the row and layout size, in the range [0,
                        // 1). For example, 'e' in a 10-key row of a 4-row layout gives (0.2, 0.0).
                        return new PointF(x / (float) (layout[y].length), y / (float) (layout.length));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns unified (x;y) position of <b>c</b>. Returns <b>(-1;-1)</b> if it isn't found in any layout.
     */
    public PointF getPosition(char c) {
        // Lowercased so that upper and lower case letters share a key position.
        return findPosition(Character.toLowerCase(c), getLayouts());
    }

    // Notice: Keys are matched in the order of the returned layouts
    protected abstract List<char[][]> getLayouts();

}
