// Stand-in for the host platform's com.quatator.locale.IResourceBundle: a loaded message bundle.
package com.quatator.locale;

/**
 * A message bundle.
 */
public interface IResourceBundle {

    /** @return the text of the key, or the key itself when the bundle lacks it */
    String getString(String key);
}
