package com.fr.general;

import java.util.Objects;

/**
 * Stand-in for the platform's comparison utilities.
 */
public final class ComparatorUtils {
    private ComparatorUtils() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
