// Stand-in for the host platform's com.quatator.security.encryption.SecurePasswordFile: a password kept Base64-encoded in a file.
package com.quatator.security.encryption;

import com.quatator.resource.FileResource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A password kept in a file as the Base64 text of its UTF-8 bytes.
 */
public final class SecurePasswordFile {

    private final String password;

    private SecurePasswordFile(String password) {
        this.password = password;
    }

    public static SecurePasswordFile load(FileResource file) throws IOException {
        try (InputStream in = file.open()) {
            String text = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
            try {
                return new SecurePasswordFile(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a secure password file: " + file.getResourceId(), e);
            }
        }
    }

    public String getPassword() {
        return password;
    }
}
