// Stand-in for the host platform's com.quatator.security.credentials.CredentialsAgent: encrypts the users' credentials with the application key.
package com.quatator.security.credentials;

import com.quatator.resource.FileResource;
import com.quatator.security.encryption.EncryptionAgentFactory;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.security.encryption.SecurePasswordFile;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.utils.AppProperties;

import java.security.Key;

/**
 * Encrypts credentials (passwords in subjects, batch user files) with an encryption agent. The application's agent
 * ({@link #get()}) is of the type set by {@code security.credentials.encryption_type} (default Blowfish) with the key
 * file set by {@code security.credentials.keystore_filename} (default {@code (asResource)keystore/acsi.key}).
 */
public class CredentialsAgent implements IEncryptionAgent {

    private static CredentialsAgent instance;

    private final IEncryptionAgent agent;

    public CredentialsAgent(IEncryptionAgent agent) {
        this.agent = agent;
    }

    /**
     * @return the application's credentials agent, made on the first call
     */
    public static synchronized CredentialsAgent get() {
        if (instance == null) {
            AppProperties props = AppProperties.getAppProperties();
            try {
                IEncryptionAgent agent = new EncryptionAgentFactory(EncryptionType.valueOf(
                        props.getStringProperty("security.credentials.encryption_type", EncryptionType.Blowfish.name())))
                        .create();
                agent.setKey(new FileResource(props.getStringProperty("security.credentials.keystore_filename",
                        "(asResource)keystore/acsi.key")));
                instance = new CredentialsAgent(agent);
            } catch (SecurityException e) {
                throw new IllegalStateException("Cannot create the credentials agent", e);
            }
        }
        return instance;
    }

    /**
     * @return the subject's credential of that key (e.g. {@code epassword}), still encrypted, or null
     */
    public String getEncryptedCredentialValue(ISubject subject, String key) throws SecurityException {
        Object value = subject.getCredentials() == null ? null : subject.getCredentials().get(key);
        return value == null ? null : value.toString();
    }

    /** Encrypts with the salt, as Base64 text. */
    public String encrypt(String value, String salt) throws SecurityException {
        return encrypt(value, salt, EncodingType.BASE64);
    }

    /** Decrypts Base64 text. */
    public String decrypt(String encrypted) throws SecurityException {
        return decrypt(encrypted, EncodingType.BASE64);
    }

    @Override
    public Key createKey(String keyValue) throws SecurityException {
        return agent.createKey(keyValue);
    }

    @Override
    public String decrypt(String encryptedEncodedData, EncodingType encodingType) throws SecurityException {
        return agent.decrypt(encryptedEncodedData, encodingType);
    }

    @Override
    public byte[] decrypt(byte[] encryptedData) throws SecurityException {
        return agent.decrypt(encryptedData);
    }

    @Override
    public String encrypt(String value, String salt, EncodingType encodingType) throws SecurityException {
        return agent.encrypt(value, salt, encodingType);
    }

    @Override
    public byte[] encrypt(byte[] data) throws SecurityException {
        return agent.encrypt(data);
    }

    @Override
    public EncryptionType getEncryptionType() {
        return agent.getEncryptionType();
    }

    @Override
    public void setEncryptionType(EncryptionType type) {
        agent.setEncryptionType(type);
    }

    @Override
    public void setKey(FileResource keyFile) throws SecurityException {
        agent.setKey(keyFile);
    }

    @Override
    public void setKey(Key key) {
        agent.setKey(key);
    }

    @Override
    public void setKey(FileResource keyStore, SecurePasswordFile password) throws SecurityException {
        agent.setKey(keyStore, password);
    }
}
