// Stand-in for the host platform's com.quatator.locale.LocaleStore: the locale of the current request's thread.
package com.quatator.locale;

import java.util.Locale;

/**
 * The locale of the current thread (the request's), default the JVM's.
 */
public final class LocaleStore {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

    private LocaleStore() {
    }

    public static void setLocale(Locale locale) {
        LOCALE.set(locale);
    }

    public static Locale getLocale() {
        Locale locale = LOCALE.get();
        return locale == null ? Locale.getDefault() : locale;
    }
}
