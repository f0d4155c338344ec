// Stand-in for the host platform's com.quatator.locale.LocaleFactory: the locale of a request or from its parts.
package com.quatator.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the locale of a request (the request's, else the thread's) or one made from parts.
 */
public final class LocaleFactory {

    private static final LocaleFactory INSTANCE = new LocaleFactory();

    public static LocaleFactory get() {
        return INSTANCE;
    }

    public Locale acquireLocale(HttpServletRequest request) {
        return request == null || request.getLocale() == null ? LocaleStore.getLocale() : request.getLocale();
    }

    /**
     * @param parts language, then country and variant when given (e.g. {@code en_US} split on {@code _})
     */
    public Locale createLocale(String[] parts) {
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }
}
