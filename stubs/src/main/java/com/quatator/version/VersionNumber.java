// Stand-in for the host platform's com.quatator.version.VersionNumber: a product definition version.
package com.quatator.version;

/**
 * A product definition version number.
 */
public final class VersionNumber {

    private static final VersionNumber DEFAULT = new VersionNumber("1");

    private final String value;

    private VersionNumber(String value) {
        this.value = value;
    }

    public static VersionNumber getDefaultVersion() {
        return DEFAULT;
    }

    @Override
    public String toString() {
        return value;
    }
}
