// Stand-in for the host platform's com.quatator.locale.ResourceBundleStringUtils: fills {0}, {1}, ... in message texts.
package com.quatator.locale;

/**
 * Fills the placeholders {@code {0}}, {@code {1}}, ... of a message text.
 */
public final class ResourceBundleStringUtils {

    private ResourceBundleStringUtils() {
    }

    public static String makeSubstitutions(String template, Object... values) {
        String text = template;
        for (int i = 0; i < values.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(values[i]));
        }
        return text;
    }
}
