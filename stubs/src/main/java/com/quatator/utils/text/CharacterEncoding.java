// Stand-in for the host platform's com.quatator.utils.text.CharacterEncoding: the application's character set.
package com.quatator.utils.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The application's character set (UTF-8).
 */
public final class CharacterEncoding {

    private static final CharacterEncoding INSTANCE = new CharacterEncoding();

    public static CharacterEncoding get() {
        return INSTANCE;
    }

    public Charset getCharset() {
        return StandardCharsets.UTF_8;
    }
}
