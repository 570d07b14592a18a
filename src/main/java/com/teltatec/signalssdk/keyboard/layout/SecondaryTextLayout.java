/*
 * Same three grids and search order as the primary layout. Bottom rows carry ',' in place of '@',
 * and the Hebrew top row starts with '\'' and '-'.
 */
package com.teltatec.signalssdk.keyboard.layout;

import java.util.ArrayList;
import java.util.List;

class SecondaryTextLayout extends KeyboardLayout {

    private static final char[][] symbolRows = {
            new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'},
            new char[]{'@', '#', '$', '%', '&', '-', '+', '(', ')'},
            new char[]{'*', '"', '\'', ':', ';', '!', '?', '◘'},
            new char[]{',', '_', ' ', '/', '.', '\n'}
    };

    /**
     * ',' resolves here to (0, 0.75) and never to its symbol-row slot.
     */
    private static final char[][] latinRows = {
            new char[]{'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'},
            new char[]{'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l'},
            new char[]{'z', 'x', 'c', 'v', 'b', 'n', 'm', '◘'},
            new char[]{',', ' ', '.', '\n'}
    };

    /**
     * Symbols come before Hebrew, so '\'' resolves to (2/8, 2/4) = (0.25, 0.5) and '-' to (5/9,
     * 0.25).
     */
    private static final char[][] hebrewRows = {
            new char[]{'\'', '-', 'ק', 'ר', 'א', 'ט', 'ו', 'ן', 'ם', 'פ',},
            new char[]{'ש', 'ד', 'ג', 'כ', 'ע', 'י', 'ח', 'ל', 'ך', 'ף'},
            new char[]{'ז', 'ס', 'ב', 'ה', 'נ', 'מ', 'צ', 'ת', 'ץ', '◘' },
            new char[]{',', ' ', '.', '\n'}
    };

    @Override
    protected List<char[][]> getLayouts() {
        List<char[][]> result = new ArrayList<>();
        result.add(latinRows);
        result.add(symbolRows);
        result.add(hebrewRows);
        return result;
    }
}
