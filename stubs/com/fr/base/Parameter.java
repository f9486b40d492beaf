package com.fr.base;

/**
 * Stand-in for the platform's report parameter: a name whose value a name space gives.
 */
public class Parameter {
    private final String name;

    public Parameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
