// Stand-in for the host platform's com.quatator.locale.ResourceBundleName: the name of a message bundle.
package com.quatator.locale;

/**
 * Names a message bundle: the base name of a class-path properties file.
 */
public final class ResourceBundleName {

    private final String name;

    public ResourceBundleName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
