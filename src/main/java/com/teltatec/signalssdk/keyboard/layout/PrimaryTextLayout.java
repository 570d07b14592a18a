/*
 * Text keyboard with Latin, symbol and Hebrew grids. A character shared between grids resolves to
 * the first grid in getLayouts that holds it.
 */
package com.teltatec.signalssdk.keyboard.layout;

import java.util.ArrayList;
import java.util.List;

class PrimaryTextLayout extends KeyboardLayout {

    /**
     * With Latin searched first, the '@', ' ', '.' and '\n' entries here are never returned.
     */
    private static final char[][] symbolRows = {
            new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'},
            new char[]{'@', '#', '$', '%', '&', '-', '+', '(', ')'},
            new char[]{'*', '"', '\'', ':', ';', '!', '?', '◘'},
            new char[]{',', '_', ' ', '/', '.', '\n'}
    };

    /**
     * Rows differ in length and x is divided by the row's own length, so 'l' at index 8 of 9 gives
     * about 0.889. '@' here gives (0, 0.75) rather than its symbol position (0, 0.25).
     */
    private static final char[][] latinRows = {
            new char[]{'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'},
            new char[]{'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l'},
            new char[]{'z', 'x', 'c', 'v', 'b', 'n', 'm', '◘'},
            new char[]{'@', ' ', '.', '\n'}
    };

    /**
     * Hebrew comes last, so '-', '_', '@', ' ', '.' and '\n' resolve to earlier layouts.
     */
    private static final char[][] hebrewRows = {
        new char[]{'-', '_', 'ק', 'ר', 'א', 'ט', 'ו', 'ן', 'ם', 'פ',},
        new char[]{'ש', 'ד', 'ג', 'כ', 'ע', 'י', 'ח', 'ל', 'ך', 'ף'},
        new char[]{'ז', 'ס', 'ב', 'ה', 'נ', 'מ', 'צ', 'ת', 'ץ', '◘' },
        new char[]{'@', ' ', '.', '\n'}
    };

    @Override
    protected List<char[][]> getLayouts() {
        List<char[][]> result = new ArrayList<>();
        // Lowercasing happens before lookup, so 'Q' and 'q' both land at (0, 0).
        result.add(latinRows);
        result.add(symbolRows);
        result.add(hebrewRows);
        return result;
    }
}
