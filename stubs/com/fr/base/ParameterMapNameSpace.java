package com.fr.base;

import com.fr.script.NameSpace;

import java.util.Map;

/**
 * Stand-in for the platform's name space over a map of names to values.
 */
public class ParameterMapNameSpace implements NameSpace {
    private final Map map;

    private ParameterMapNameSpace(Map map) {
        this.map = map;
    }

    public static ParameterMapNameSpace create(Map map) {
        return new ParameterMapNameSpace(map);
    }

    public Object getVariable(Object name) {
        return map == null ? null : map.get(name);
    }
}
