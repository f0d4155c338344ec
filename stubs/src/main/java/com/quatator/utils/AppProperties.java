// Stand-in for the host platform's com.quatator.utils.AppProperties: the application's settings.
package com.quatator.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application-wide settings. A Java system property of the same name overrides a loaded value,
 * so a run or a test can point a setting (such as {@code db_url}) elsewhere.
 */
public final class AppProperties {

    private static final AppProperties INSTANCE = new AppProperties();

    private static String contextPath = ".";

    private final Properties properties = new Properties();

    private AppProperties() {
    }

    /** The line separator used to join messages. */
    public static final String LINE_BREAK = System.lineSeparator();

    public static AppProperties getAppProperties() {
        return INSTANCE;
    }

    /** @return the folder the web application runs from */
    public static String getContextPath() {
        return contextPath;
    }

    public static void setContextPath(String path) {
        contextPath = path;
    }

    /**
     * Loads a properties stream into the settings.
     *
     * @param clearFirst whether the settings loaded so far are dropped first
     * @param sourceName where the stream comes from, for messages
     */
    public static void loadApplicationPropertiesFile(InputStream is, boolean clearFirst, String sourceName) throws IOException {
        Properties loaded = new Properties();
        loaded.load(is);
        synchronized (INSTANCE.properties) {
            if (clearFirst) {
                INSTANCE.properties.clear();
            }
            INSTANCE.properties.putAll(loaded);
        }
    }

    public static void loadApplicationPropertiesFile(String fileName) throws IOException {
        try (InputStream is = new FileInputStream(fileName)) {
            loadApplicationPropertiesFile(is, false, fileName);
        }
    }

    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    public String getStringProperty(String key) {
        return getStringProperty(key, null);
    }

    public String getStringProperty(String key, String defaultValue) {
        String value = System.getProperty(key, properties.getProperty(key));
        return value == null ? defaultValue : value.trim();
    }

    public int getIntProperty(String key, int defaultValue) {
        String value = getStringProperty(key);
        try {
            return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getTrueFalseBooleanProperty(String key, boolean defaultValue) {
        String value = getStringProperty(key);
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }
}
