// Stand-in for the host platform's com.quatator.security.encryption.EncryptionHelper: encrypts and decrypts the portal's login tokens.
package com.quatator.security.encryption;

import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.SecurityException;

/**
 * Encrypts and decrypts login tokens (URL-encoded parameter text) with the credentials agent's key.
 */
public final class EncryptionHelper {

    private static final EncryptionHelper INSTANCE = new EncryptionHelper();

    public static EncryptionHelper get() {
        return INSTANCE;
    }

    public String encrypt(String value) throws SecurityException {
        return CredentialsAgent.get().encrypt(value, null, IEncryptionAgent.EncodingType.BASE64);
    }

    public String decrypt(String token) throws SecurityException {
        return CredentialsAgent.get().decrypt(token, IEncryptionAgent.EncodingType.BASE64);
    }
}
