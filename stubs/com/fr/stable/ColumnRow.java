package com.fr.stable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's cell address, 0-based; "A1" is column 0, row 0.
 */
public record ColumnRow(int column, int row) {
    public static final String CURRENT_CR_KEY = "CURRENT_CR";
    private static final Pattern A1 = Pattern.compile("([A-Z]+)([1-9][0-9]*)");

    /**
     * The cell written as "A1", or null when the text is no cell.
     */
    public static ColumnRow valueOf(String text) {
        Matcher matcher = A1.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        int column = 0;
        for (char letter : matcher.group(1).toCharArray()) {
            column = column * 26 + letter - 'A' + 1;
        }
        return new ColumnRow(column - 1, Integer.parseInt(matcher.group(2)) - 1);
    }
}
