package com.fr.stable;

/**
 * Stand-in for the platform's formula evaluation error.
 */
public class UtilEvalError extends Exception {
    public UtilEvalError(String message) {
        super(message);
    }
}
