// Stand-in for the host platform's com.quatator.utils.text.Encoder: writes bytes as text (Base64).
package com.quatator.utils.text;

import com.quatator.security.encryption.IEncryptionAgent;

import java.util.Base64;

/**
 * Writes bytes as text and reads them back.
 */
public final class Encoder {

    private static final Encoder BASE64 = new Encoder();

    public static Encoder get(IEncryptionAgent.EncodingType encodingType) {
        return BASE64;
    }

    public String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    public byte[] decode(String text) {
        return Base64.getDecoder().decode(text.trim());
    }
}
