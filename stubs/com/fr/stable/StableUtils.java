package com.fr.stable;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the platform's utilities.
 */
public final class StableUtils {
    private StableUtils() {
    }

    /**
     * A copy of a byte array; other values, immutable here, are shared.
     */
    public static Object cloneObject(Object object) {
        return object instanceof byte[] ? ((byte[]) object).clone() : object;
    }

    public static String join(List<?> list, String separator) {
        return list.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
