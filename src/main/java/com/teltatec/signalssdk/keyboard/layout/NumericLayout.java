/*
 * One 4x4 grid, so any character not on it resolves to (-1,-1).
 */
package com.teltatec.signalssdk.keyboard.layout;

import java.util.ArrayList;
import java.util.List;

class NumericLayout extends KeyboardLayout {

    /**
     * Each step is 1/4, so '0' at row 3, column 1 maps to (0.25, 0.75).
     */
    private static final char[][] digitRows = {
            new char[]{'1', '2', '3', '-'},
            new char[]{'4', '5', '6', '.'},
            new char[]{'7', '8', '9', '◘'},
            new char[]{'*', '0', ' ', '\n'}
    };

    @Override
    protected List<char[][]> getLayouts() {
        List<char[][]> result = new ArrayList<>();
        result.add(digitRows);
        return result;
    }
}
