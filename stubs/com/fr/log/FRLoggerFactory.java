/*
 * One shared logger over java.util.logging's com.fr logger; errors log at SEVERE.
 */
package com.fr.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the platform's logger, on java.util.logging.
 */
public final class FRLoggerFactory {
    private static final FRLogger LOGGER = new FRLogger();

    private FRLoggerFactory() {
    }

    public static FRLogger getLogger() {
        return LOGGER;
    }

    public static class FRLogger {
        private final Logger logger = Logger.getLogger("com.fr");

        public void error(String message, Throwable e) {
            logger.log(Level.SEVERE, message, e);
        }

        public void info(String message) {
            logger.info(message);
        }

        public boolean isLoggable(Level level) {
            return logger.isLoggable(level);
        }
    }
}
