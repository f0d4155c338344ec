// Stand-in for the host platform's com.quatator.service.config.ConfigurationManager: the services' configuration.
package com.quatator.service.config;

import com.quatator.service.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The services' configuration: the settings of one properties file and the folders searched for
 * service resources (XSLT files, templates).
 */
public final class ConfigurationManager {

    private static volatile ConfigurationManager instance = new ConfigurationManager(new Properties(), Collections.<String>emptyList());

    private final Properties properties;

    private final List<String> searchPaths;

    private ConfigurationManager(Properties properties, List<String> searchPaths) {
        this.properties = properties;
        this.searchPaths = searchPaths;
    }

    /**
     * Reads the configuration file, when it can be read, and keeps the extra search paths that are set.
     */
    public static void initialize(File propertiesFile, String[] additionalSearchPaths) throws ServiceException {
        Properties properties = new Properties();
        List<String> paths = new ArrayList<String>();
        if (propertiesFile != null && propertiesFile.canRead()) {
            try (InputStream is = new FileInputStream(propertiesFile)) {
                properties.load(is);
            } catch (IOException e) {
                throw new ServiceException("Could not read configuration " + propertiesFile, e);
            }
            paths.add(propertiesFile.getAbsoluteFile().getParent());
        }
        if (additionalSearchPaths != null) {
            for (String path : additionalSearchPaths) {
                if (path != null && !path.isEmpty()) {
                    paths.add(path);
                }
            }
        }
        instance = new ConfigurationManager(properties, Collections.unmodifiableList(paths));
    }

    public static ConfigurationManager get() {
        return instance;
    }

    /** @return the folders searched for service resources, in order */
    public List<String> getSearchPaths() {
        return searchPaths;
    }

    public String getStringProperty(String key, String defaultValue) {
        String value = System.getProperty(key, properties.getProperty(key));
        return value == null ? defaultValue : value.trim();
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = System.getProperty(key, properties.getProperty(key));
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** Drops the configuration. */
    public void release() {
        instance = new ConfigurationManager(new Properties(), Collections.<String>emptyList());
    }
}
