// Stand-in for the host platform's com.quatator.service.config.EnvironmentResourceProvider: opens resources by name.
package com.quatator.service.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a named resource from a list of folders, then from the class path.
 */
public class EnvironmentResourceProvider {

    private static final EnvironmentResourceProvider DEFAULT = new EnvironmentResourceProvider();

    public static EnvironmentResourceProvider getDefaultInstance() {
        return DEFAULT;
    }

    /**
     * @param required whether a missing resource is an error (otherwise null is returned)
     * @param paths the folders to look in first
     */
    public InputStream openResource(String name, boolean required, String[] paths) throws IOException {
        if (paths != null) {
            for (String path : paths) {
                File file = path == null ? null : new File(path, name);
                if (file != null && file.canRead()) {
                    return new FileInputStream(file);
                }
            }
        }
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (is == null && required) {
            throw new FileNotFoundException(name);
        }
        return is;
    }
}
