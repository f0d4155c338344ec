// Stand-in for the host platform's com.quatator.base64.Base64: base64 decoding.
package com.quatator.base64;

/**
 * Base64 decoding that accepts line-wrapped text.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
