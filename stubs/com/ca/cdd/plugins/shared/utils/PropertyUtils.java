/*
 * Stand-in for the maker's shared plugin library, which no registry serves: the plugin's settings,
 * read once from settings.properties on the class path.
 */
package com.ca.cdd.plugins.shared.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PropertyUtils {

    private static final String SETTINGS_FILE = "settings.properties";
    private static PropertyUtils instance;

    private final Properties properties = new Properties();

    private PropertyUtils() {
        try (InputStream in = PropertyUtils.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read " + SETTINGS_FILE, e);
        }
    }

    public static synchronized PropertyUtils getInstance() {
        if (instance == null) {
            instance = new PropertyUtils();
        }
        return instance;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
