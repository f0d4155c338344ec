// Stand-in for the host platform's com.quatator.resource.FileResource: a file, or a class-path resource when named "(asResource)path".
package com.quatator.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file, or a class-path resource when the name starts with {@code (asResource)}.
 */
public class FileResource {

    private static final String AS_RESOURCE = "(asResource)";

    private final String resourceId;

    public FileResource(String resourceId) {
        this.resourceId = resourceId;
    }

    private boolean isClassPathResource() {
        return resourceId.startsWith(AS_RESOURCE);
    }

    private String resourcePath() {
        String path = resourceId.substring(AS_RESOURCE.length());
        return path.startsWith("/") ? path.substring(1) : path;
    }

    public boolean isAvailable() {
        if (isClassPathResource()) {
            return Thread.currentThread().getContextClassLoader().getResource(resourcePath()) != null
                    || FileResource.class.getClassLoader().getResource(resourcePath()) != null;
        }
        return new File(resourceId).isFile();
    }

    public String getResourceId() {
        return resourceId;
    }

    public InputStream open() throws IOException {
        if (isClassPathResource()) {
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath());
            if (in == null) {
                in = FileResource.class.getClassLoader().getResourceAsStream(resourcePath());
            }
            if (in == null) {
                throw new FileNotFoundException("No class-path resource " + resourcePath());
            }
            return in;
        }
        return new FileInputStream(resourceId);
    }

    @Override
    public String toString() {
        return resourceId;
    }
}
