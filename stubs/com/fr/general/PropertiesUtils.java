/*
 * Loads name.properties from the classpath, giving empty properties when it is missing.
 */
package com.fr.general;

import com.fr.log.FRLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the platform's settings reader: name.properties from the classpath, empty when
 * absent.
 */
public final class PropertiesUtils {
    private PropertiesUtils() {
    }

    public static Properties getProperties(String name) {
        Properties properties = new Properties();
        try (InputStream in = PropertiesUtils.class.getResourceAsStream("/" + name + ".properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            FRLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return properties;
    }
}
