package com.fr.script;

/**
 * Stand-in for the platform's calculator name space: gives a value for a name, or null.
 */
public interface NameSpace {
    Object getVariable(Object name);
}
