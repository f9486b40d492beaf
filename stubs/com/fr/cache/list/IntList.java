package com.fr.cache.list;

import java.util.Arrays;

/**
 * Stand-in for the platform's growable list of ints.
 */
public class IntList {
    private int[] data = new int[8];
    private int size;

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }
}
