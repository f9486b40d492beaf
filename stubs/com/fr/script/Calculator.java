/*
 * Keeps attributes in a map and name spaces newest first; evalValue drops a leading "=", evaluates
 * the rest with commons-jexl3, looks names up through resolveVariable and turns a JexlException
 * into UtilEvalError.
 */
package com.fr.script;

import com.fr.stable.UtilEvalError;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stand-in for the platform's formula calculator: attributes, name spaces, and formulas evaluated
 * by commons-jexl3 with names resolved through the name spaces.
 */
public class Calculator {
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).create();
    private final Map<Object, Object> attributes = new HashMap<Object, Object>();
    private final LinkedList<NameSpace> nameSpaces = new LinkedList<NameSpace>();

    public void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public void removeAttribute(Object key) {
        attributes.remove(key);
    }

    public void pushNameSpace(NameSpace nameSpace) {
        nameSpaces.addFirst(nameSpace);
    }

    public void removeNameSpace(NameSpace nameSpace) {
        nameSpaces.remove(nameSpace);
    }

    /**
     * Asks the name spaces, newest first; null when none knows the name.
     */
    public Object resolveVariable(Object name) {
        for (NameSpace nameSpace : nameSpaces) {
            Object value = nameSpace.getVariable(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public Object evalValue(String formula) throws UtilEvalError {
        String expression = formula.startsWith("=") ? formula.substring(1) : formula;
        try {
            return JEXL.createExpression(expression).evaluate(new JexlContext() {
                public Object get(String name) {
                    return resolveVariable(name);
                }

                public void set(String name, Object value) {
                }

                public boolean has(String name) {
                    return true;
                }
            });
        } catch (JexlException e) {
            throw new UtilEvalError(e.getMessage());
        }
    }
}
