// Stand-in for the host platform's default encryption agent: AES, Blowfish or DESede (CBC, zero IV) on the JDK's crypto.
package com.quatator.security.encryption;

import com.quatator.resource.FileResource;
import com.quatator.security.exception.SecurityException;
import com.quatator.utils.text.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts with {@code <type>/CBC/PKCS5Padding} and an all-zero IV, so the same input always gives the same
 * output (the callers compare encrypted values). Text is encrypted as (salt length, salt, value), so decryption
 * needs no salt.
 */
public class CipherEncryptionAgent implements IEncryptionAgent {

    private EncryptionType encryptionType;

    private Key key;

    public CipherEncryptionAgent(EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    private int keyLength(int available) {
        switch (encryptionType) {
            case AES:
                return available >= 32 ? 32 : available >= 24 ? 24 : 16;
            case DESede:
                return 24;
            default:
                return Math.min(available, 56);
        }
    }

    @Override
    public Key createKey(String keyValue) throws SecurityException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyValue.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(digest, keyLength(digest.length)), encryptionType.name());
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    private byte[] run(int mode, byte[] data) throws SecurityException {
        if (key == null) {
            throw new SecurityException("No key set for the " + encryptionType + " encryption agent");
        }
        try {
            Cipher cipher = Cipher.getInstance(encryptionType.name() + "/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getEncoded(), encryptionType.name()),
                    new IvParameterSpec(new byte[cipher.getBlockSize()]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws SecurityException {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    @Override
    public byte[] decrypt(byte[] encryptedData) throws SecurityException {
        return run(Cipher.DECRYPT_MODE, encryptedData);
    }

    @Override
    public String encrypt(String value, String salt, EncodingType encodingType) throws SecurityException {
        byte[] saltBytes = (salt == null ? "" : salt).getBytes(StandardCharsets.UTF_8);
        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
        ByteBuffer plain = ByteBuffer.allocate(4 + saltBytes.length + valueBytes.length);
        plain.putInt(saltBytes.length).put(saltBytes).put(valueBytes);
        return Encoder.get(encodingType).encode(encrypt(plain.array()));
    }

    @Override
    public String decrypt(String encryptedEncodedData, EncodingType encodingType) throws SecurityException {
        ByteBuffer plain;
        try {
            plain = ByteBuffer.wrap(decrypt(Encoder.get(encodingType).decode(encryptedEncodedData)));
            int saltLength = plain.getInt();
            plain.position(4 + saltLength);
        } catch (RuntimeException e) {
            throw new SecurityException("Not a value encrypted with this key: " + e);
        }
        return new String(plain.array(), plain.position(), plain.remaining(), StandardCharsets.UTF_8);
    }

    @Override
    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    @Override
    public void setEncryptionType(EncryptionType type) {
        this.encryptionType = type;
    }

    @Override
    public void setKey(FileResource keyFile) throws SecurityException {
        if (!keyFile.isAvailable()) {
            throw new SecurityException("Key file not found: " + keyFile.getResourceId());
        }
        try (InputStream in = keyFile.open()) {
            byte[] bytes = in.readAllBytes();
            setKey(new SecretKeySpec(Arrays.copyOf(bytes, keyLength(bytes.length)), encryptionType.name()));
        } catch (IOException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public void setKey(Key key) {
        this.key = key;
    }

    @Override
    public void setKey(FileResource keyStore, SecurePasswordFile password) throws SecurityException {
        char[] secret = password.getPassword().toCharArray();
        KeyStoreHandler handler = new KeyStoreHandler(secret, keyStore);
        setKey(handler.getKey(null, secret));
    }
}
