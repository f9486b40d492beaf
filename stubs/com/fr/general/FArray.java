/*
 * A growable list of elements, read by index.
 */
package com.fr.general;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the platform's formula array.
 */
public class FArray {
    private final List<Object> elements = new ArrayList<Object>();

    public FArray(Object... elements) {
        this.elements.addAll(Arrays.asList(elements));
    }

    public void add(Object element) {
        elements.add(element);
    }

    public int length() {
        return elements.size();
    }

    public Object elementAt(int index) {
        return elements.get(index);
    }
}
