// Stand-in for the host platform's com.quatator.locale.ILocaleConstants: the platform's bundle names.
package com.quatator.locale;

/**
 * The platform's message bundles.
 */
public interface ILocaleConstants {

    /** The platform's messages, security texts among them. */
    ResourceBundleName SECURITY_REFERENCE_BUNDLE = new ResourceBundleName("platform_messages");
}
