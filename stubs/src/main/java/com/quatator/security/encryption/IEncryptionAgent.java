// Stand-in for the host platform's com.quatator.security.encryption.IEncryptionAgent: symmetric encryption with a key.
package com.quatator.security.encryption;

import com.quatator.resource.FileResource;
import com.quatator.security.exception.SecurityException;

import java.security.Key;

/**
 * Symmetric encryption of bytes and of text (text results are encoded, e.g. Base64).
 */
public interface IEncryptionAgent {

    /** The cipher algorithms. */
    enum EncryptionType {
        AES, Blowfish, DESede
    }

    /** How encrypted bytes are written as text. */
    enum EncodingType {
        BASE64
    }

    Key createKey(String keyValue) throws SecurityException;

    String decrypt(String encryptedEncodedData, EncodingType encodingType) throws SecurityException;

    byte[] decrypt(byte[] encryptedData) throws SecurityException;

    /**
     * @param salt text mixed into the result (may be null); the same value, salt and key always give the same
     *            result
     */
    String encrypt(String value, String salt, EncodingType encodingType) throws SecurityException;

    byte[] encrypt(byte[] data) throws SecurityException;

    EncryptionType getEncryptionType();

    void setEncryptionType(EncryptionType type);

    /** Reads the key from a key file (raw key bytes). */
    void setKey(FileResource keyFile) throws SecurityException;

    void setKey(Key key);

    /** Reads the key from a password-protected key store (the first key in it). */
    void setKey(FileResource keyStore, SecurePasswordFile password) throws SecurityException;
}
