package com.fr.stable.js;

/**
 * Stand-in for the platform's widget reference: a name whose value a name space gives.
 */
public class WidgetName {
    private final String name;

    public WidgetName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
