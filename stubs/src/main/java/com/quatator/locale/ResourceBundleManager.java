// Stand-in for the host platform's com.quatator.locale.ResourceBundleManager: message texts from class-path bundles.
package com.quatator.locale;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks texts up in class-path properties bundles. Exception texts come from the project's
 * {@code intkit_messages} bundle, then the platform's.
 */
public final class ResourceBundleManager {

    private static final ResourceBundleManager INSTANCE = new ResourceBundleManager();

    private static final String[] EXCEPTION_BUNDLES = {"intkit_messages", ILocaleConstants.SECURITY_REFERENCE_BUNDLE.getName()};

    public static ResourceBundleManager get() {
        return INSTANCE;
    }

    public IResourceBundle getBundle(ResourceBundleName name) {
        return getBundle(name, Locale.getDefault());
    }

    public IResourceBundle getBundle(final ResourceBundleName name, final Locale locale) {
        return key -> lookup(name.getName(), key, locale);
    }

    /** The same texts, HTML-encoded. */
    public IResourceBundle getHTMLEncodedResourceBundle(final ResourceBundleName name) {
        return key -> lookup(name.getName(), key, Locale.getDefault()).replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** @return the text of the key in the bundle, or the default when the key is missing */
    public String getString(ResourceBundleName name, String key, String defaultValue) {
        String text = find(name.getName(), key, Locale.getDefault());
        return text == null ? defaultValue : text;
    }

    public String getExceptionText(String key) {
        return getExceptionText(key, Locale.getDefault());
    }

    public String getExceptionText(String key, Locale locale) {
        for (String bundle : EXCEPTION_BUNDLES) {
            String text = find(bundle, key, locale);
            if (text != null) {
                return text;
            }
        }
        return key;
    }

    private static String lookup(String bundle, String key, Locale locale) {
        String text = find(bundle, key, locale);
        return text == null ? key : text;
    }

    private static String find(String bundle, String key, Locale locale) {
        try {
            return ResourceBundle.getBundle(bundle, locale == null ? Locale.getDefault() : locale).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
