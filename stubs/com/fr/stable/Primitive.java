package com.fr.stable;

/**
 * Stand-in for the platform's primitive values: NULL, a formula's empty value.
 */
public final class Primitive {
    public static final Primitive NULL = new Primitive();

    private Primitive() {
    }
}
