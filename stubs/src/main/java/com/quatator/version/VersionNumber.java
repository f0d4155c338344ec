// Stand-in for the host platform's com.quatator.version.VersionNumber: a product definition version.
package com.quatator.version;

/**
 * A product definition version number; here only the default one.
 */
public final class VersionNumber {

    private static final VersionNumber DEFAULT = new VersionNumber();

    private VersionNumber() {
    }

    public static VersionNumber getDefaultVersion() {
        return DEFAULT;
    }
}
