package com.quatator.intkit.core.security.encryption;

import com.quatator.intkit.core.security.SecurityProperties;
import com.quatator.resource.FileResource;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.security.encryption.KeyStoreHandler;
import com.quatator.security.encryption.SecurePasswordFile;
import com.quatator.security.exception.SecurityException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.CharacterEncoding;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of the IEncryptionAgent which is used by the SSOAssistant to provide various utility encryption services.
 */
public class SSOEncryptionAgent implements IEncryptionAgent {

    private static final String ASCII = "ASCII";

    /** The key token. */
    private Key key;

    /** The key store entry (alias) name of the key */
    private final String keyEntryName;

    /** Initialization vector for CBC cipher configurations */
    private byte[] initVector;

    /** the encryption type for this agent */
    private EncryptionType encryptionType;

    /** maintain this in the agent to minimize lookup time. */
    private String cipherTransformation;

    /**
     * Creates the SSO encryption agent from the cipher settings of the security properties.
     * 
     * @return the encryption agent
     * @throws SecurityException if there was an error indirectly related to security.
     */
    public static IEncryptionAgent create() throws SecurityException {

        try {
            // The key is derived from a pass phrase, an ASCII-encoded salt, a hash name and an
            // iteration count, all taken from the security properties.
            final PasswordDeriveBytes keyPasswordDeriveBytes = new PasswordDeriveBytes(SecurityProperties.getCipherKeyPassPhrase(),
                    SecurityProperties.getCipherKeySalt().getBytes(ASCII),
                    SecurityProperties.getCipherKeyHashName(),
                    SecurityProperties.getCipherKeyIterations());

            // key size is given in bits
            return create(SecurityProperties.getEncryptionType(),
                    keyPasswordDeriveBytes.getBytes(SecurityProperties.getCipherKeySize() / Byte.SIZE),
                    SecurityProperties.getCipherInitVector().getBytes());

        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | DigestException exception) {
            throw new SecurityException(exception);
        }
    }

    /**
     * The name of encryptionType is used as the JCA algorithm name of the key, so it must be one
     * that the cipher accepts.
     */
    public static IEncryptionAgent create(final EncryptionType encryptionType, final byte[] secretKeyBytes, byte[] initVector) {
        final Key secretKey = new SecretKeySpec(secretKeyBytes, encryptionType.name());
        // There is no key store entry name because the key is supplied directly.
        final SSOEncryptionAgent agent = new SSOEncryptionAgent(null, initVector);
        agent.setEncryptionType(encryptionType);
        agent.setKey(secretKey);
        return agent;
    }

    /**
     * The encryption type is set before the key is read. Reading the key needs the key entry name
     * that was passed to the constructor.
     */
    public static IEncryptionAgent create(final EncryptionType type,
            final FileResource keyStoreFile,
            final SecurePasswordFile keyStorePasswordFile,
            final String keyEntryName,
            final byte[] initVector)
            throws SecurityException {

        final SSOEncryptionAgent agent = new SSOEncryptionAgent(keyEntryName, initVector);
        agent.setEncryptionType(type);
        agent.setKey(keyStoreFile, keyStorePasswordFile);
        return agent;
    }

    public static IEncryptionAgent create(final EncryptionType encryptionType, final Key secretKey, final byte[] initVector) {
        final SSOEncryptionAgent agent = new SSOEncryptionAgent(null, initVector);
        agent.setEncryptionType(encryptionType);
        agent.setKey(secretKey);
        return agent;
    }

    /**
     * Instantiates a new SSO encryption agent.
     *
     * @param keyEntryName the key store entry name of the key
     * @param initVector the initialization vector
     */
    private SSOEncryptionAgent(final String keyEntryName, final byte[] initVector) {
        this.keyEntryName = keyEntryName;
        this.initVector = initVector;
    }

    /**
     * Sets the encryption type.
     *
     * @param encryptionType the new encryption type
     */
    public void setEncryptionType(final EncryptionType encryptionType) {
        // The transformation is cached here, so setEncryptionType must run before encrypt or
        // decrypt. If it has not run, establishCipher fails and the error surfaces as a
        // SecurityException.
        this.encryptionType = encryptionType;
        this.cipherTransformation = AppProperties.getAppProperties().getStringProperty(
                getCipherTransformationPropertyLookup(this.encryptionType),
                String.format("%s/CBC/PKCS5Padding", encryptionType.name()));
    }

    private static String getCipherTransformationPropertyLookup(final EncryptionType type) {
        // For a type named X the property is "ik.security.X.cipher_transformation". When it is
        // unset, "X/CBC/PKCS5Padding" is used.
        return String.format("ik.security.%s.cipher_transformation", type.name());
    }

    /**
     * Gets the encryption type.
     *
     * @return type the encryption type
     */
    public EncryptionType getEncryptionType() {
        return this.encryptionType;
    }

    /**
     * Sets the key. Not supported without a secure password file.
     *
     * @param keyStoreFile the key store file
     * @throws SecurityException the security exception
     * @throws UnsupportedOperationException always
     */
    @Override
    public void setKey(final FileResource keyStoreFile) throws SecurityException {
        throw new UnsupportedOperationException(
                "setKey without a secure password file is not supported. Use the setKey method that accepts a secure password file argument.");
    }

    /**
     * Sets the key.
     *
     * @param keyStoreFile the key store file
     * @param securePasswordFile the secure password file
     * @throws SecurityException the security exception
     */
    public void setKey(final FileResource keyStoreFile, final SecurePasswordFile securePasswordFile) throws SecurityException {
        setKey(establishKey(keyStoreFile, securePasswordFile, this.keyEntryName));
    }

    /**
     * Sets the key.
     *
     * @param key the key to use for encrypting and decrypting
     */
    public void setKey(final Key key) {
        this.key = key;
    }

    /**
     * Gets the secret key.
     *
     * @param keyStoreFile the key store file
     * @param securePasswordFile the secure password file
     * @param keyEntryName the key store entry name of the key
     * @return the secret key
     * @throws SecurityException the security exception
     */
    private static Key establishKey(final FileResource keyStoreFile,
            final SecurePasswordFile securePasswordFile,
            final String keyEntryName)
            throws SecurityException {
        // Passes true, so a missing key store file raises a SecurityException instead of returning
        // a null key.
        return readKey(keyStoreFile, securePasswordFile, true, keyEntryName);
    }

    private static Key readKey(final FileResource keyStoreFile,
            final SecurePasswordFile securePasswordFile,
            final boolean throwExceptionIfKeyStoreFileMissing,
            final String keyEntryName)
            throws SecurityException {
        // A null password file becomes an empty password, which is then used for both the store
        // and the entry.
        return readKey(keyStoreFile, (securePasswordFile != null ? securePasswordFile.getPassword() : ""), throwExceptionIfKeyStoreFileMissing, keyEntryName);
    }

    private static Key readKey(final FileResource keyStoreFile,
            final String keyStorePassword,
            final boolean throwExceptionIfKeyStoreFileMissing,
            final String keyEntryName)
            throws SecurityException {
        // When the file is missing and the flag is false, this returns null and the caller
        // receives no key.
        if (!keyStoreFile.isAvailable()) {

            if (throwExceptionIfKeyStoreFileMissing) {
                throw new SecurityException("Key store file not found at: " + keyStoreFile.getResourceId());
            }
            return null;
        }
        final KeyStoreHandler ksh = new KeyStoreHandler(keyStorePassword.toCharArray(), keyStoreFile);
        // The same password opens the key store and the key entry.
        return ksh.getKey(keyEntryName, keyStorePassword.toCharArray());
    }

    /**
     * Creates the key.
     *
     * @param keyValue the key value
     * @return the key
     * @throws SecurityException the security exception
     */
    public Key createKey(final String keyValue) throws SecurityException {
        throw new SecurityException("createKey method not implemented.");
    }

    /*
     * (non-Javadoc)
     * @see com.quatator.security.encryption.IEncryptionAgent#encrypt(java.lang.String, java.lang.String, com.quatator.security.encryption.IEncryptionAgent.EncodingType)
     */
    @Override
    public String encrypt(String value, String salt, EncodingType encodingType) throws SecurityException {
        // Both directions use the charset from CharacterEncoding, so a value encrypted here
        // decodes to the same string in decrypt.
        final byte[] encrypted = encrypt(value.getBytes(CharacterEncoding.get().getCharset()));
        // The output is the configured prefix followed by the encoded ciphertext, and decrypt
        // depends on that layout.
        return SecurityProperties.getCipherEncryptionPrefix() + com.quatator.utils.text.Encoder.get(encodingType).encode(encrypted);
    }

    /**
     * Encrypt.
     *
     * @param bytes the byte array to be encrypted
     * @return byte[] the encrypted byte array
     * @throws SecurityException the security exception
     */
    public byte[] encrypt(final byte[] bytes) throws SecurityException {
        try {
            // A new Cipher is created on every call, so no Cipher instance is shared between
            // calls.
            final Cipher cipher = establishCipher(Cipher.ENCRYPT_MODE);
            return cipher.doFinal(bytes);
        } catch (Exception exception) {
            throw new SecurityException(exception);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.quatator.security.encryption.IEncryptionAgent#decrypt(java.lang.String, com.quatator.security.encryption.IEncryptionAgent.EncodingType)
     */
    @Override
    public String decrypt(String encryptedValue, EncodingType encodingType) throws SecurityException {
        // The prefix is stripped by its length only and its content is not checked. The input must
        // therefore begin with the prefix, and a value shorter than the prefix throws before
        // decoding.
        final byte[] encryptedByteArray = com.quatator.utils.text.Encoder.get(encodingType)
                .decode(encryptedValue.substring(SecurityProperties.getCipherEncryptionPrefix().length()));
        final byte[] decrypted = this.decrypt(encryptedByteArray);
        return new String(decrypted, CharacterEncoding.get().getCharset());
    }

    /**
     * Decrypt.
     *
     * @param bytes the bytes used for decryption
     * @return byte[] the decrypted bytes
     * @throws SecurityException the security exception
     */
    public byte[] decrypt(final byte[] bytes) throws SecurityException {
        try {
            Cipher cipher = establishCipher(Cipher.DECRYPT_MODE);
            return cipher.doFinal(bytes);
        } catch (Exception exception) {
            throw new SecurityException(exception);
        }
    }

    /**
     * Establish cipher.
     *
     * @param encryptOrDecrypt the value indicating an encryption or decryption operation
     * @return the cipher
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws NoSuchPaddingException the no such padding exception
     * @throws InvalidKeyException the invalid key exception
     * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
     */
    private Cipher establishCipher(final int encryptOrDecrypt)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        final Cipher cipher = Cipher.getInstance(this.cipherTransformation);

        // With CBC, the IV length must equal the cipher block size or init fails. Without an IV,
        // the cipher is initialised from the key alone.
        if (this.initVector != null) {
            cipher.init(encryptOrDecrypt, this.key, new IvParameterSpec(this.initVector));
        } else {
            cipher.init(encryptOrDecrypt, this.key);
        }
        return cipher;
    }
}
