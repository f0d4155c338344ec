// Stand-in for the host platform's com.quatator.security.encryption.KeyStoreHandler: reads keys from a password-protected key store.
package com.quatator.security.encryption;

import com.quatator.resource.FileResource;
import com.quatator.security.exception.SecurityException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;

/**
 * A PKCS12 key store read with its password.
 */
public class KeyStoreHandler {

    private final KeyStore keyStore;

    public KeyStoreHandler(char[] storePassword, FileResource keyStoreFile) throws SecurityException {
        try (InputStream in = keyStoreFile.open()) {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, storePassword);
        } catch (IOException | GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    /**
     * @param alias the entry's name, or null for the first entry
     */
    public Key getKey(String alias, char[] password) throws SecurityException {
        try {
            String name = alias;
            if (name == null) {
                Enumeration<String> aliases = keyStore.aliases();
                name = aliases.hasMoreElements() ? aliases.nextElement() : null;
            }
            Key key = name == null ? null : keyStore.getKey(name, password);
            if (key == null) {
                throw new SecurityException("No key " + alias + " in the key store");
            }
            return key;
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }
}
