package com.quatator.intkit.core.security.encryption;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives key bytes from a password and a salt in the manner of PKCS #5 v1 (PBKDF1), extended as .NET's
 * PasswordDeriveBytes does for outputs longer than the hash: the base value is the hash of password and salt,
 * re-hashed until {@code iterations - 1} hashes are done; output block n (n = 0, 1, ...) is the hash of the decimal
 * text of n (nothing for n = 0) followed by the base value.
 */
public class PasswordDeriveBytes {

    /**
     * The one digest is reused for every hash, so an instance must not be used by two threads at
     * once.
     */
    private final MessageDigest digest;

    private final byte[] baseValue;

    /**
     * @param password the pass phrase (its UTF-8 bytes are hashed)
     * @param salt the salt bytes
     * @param hashName the digest algorithm, e.g. SHA-1
     * @param iterations the iteration count (at least 1)
     * @throws NoSuchAlgorithmException if the JDK has no such digest
     */
    public PasswordDeriveBytes(final String password, final byte[] salt, final String hashName, final int iterations)
            throws NoSuchAlgorithmException {
        this.digest = MessageDigest.getInstance(hashName);
        // The password bytes go in before the salt. Swapping them changes every derived byte.
        digest.update(password.getBytes(StandardCharsets.UTF_8));
        digest.update(salt);
        byte[] value = digest.digest();
        // The first hash is done above, so this loop adds iterations - 2 more. Iterations 100
        // gives 99 hashes in all, and 1 or 2 give one.
        for (int i = 1; i < iterations - 1; i++) {
            value = digest.digest(value);
        }
        this.baseValue = value;
    }

    /**
     * @param count the number of bytes wanted
     * @return the first count derived bytes
     * @throws DigestException if the digest fails
     */
    public byte[] getBytes(final int count) throws DigestException {
        final int hashLength = digest.getDigestLength();
        // A negative count throws NegativeArraySizeException, and 0 gives an empty array.
        final byte[] result = new byte[count];
        final byte[] block = new byte[hashLength];
        // Every call starts again at block 0, so two calls return the same leading bytes, not a
        // continuation.
        int done = 0;
        // Block n hashes the ASCII text of n (nothing for 0) and then baseValue. With SHA-1 (20
        // bytes) and count 50, blocks 0, 1 and 2 are made, and the last is cut to 10 bytes.
        for (int prefix = 0; done < count; prefix++) {
            if (prefix > 0) {
                digest.update(Integer.toString(prefix).getBytes(StandardCharsets.US_ASCII));
            }
            digest.update(baseValue);
            // digest(...) also resets the digest, so the next block starts clean.
            digest.digest(block, 0, hashLength);
            final int take = Math.min(hashLength, count - done);
            System.arraycopy(block, 0, result, done, take);
            done += take;
        }
        return result;
    }
}
