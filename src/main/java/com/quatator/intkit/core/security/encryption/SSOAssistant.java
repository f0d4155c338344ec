/*
 * Holds one eagerly built instance that owns the SSO encryption agent and the backend secure
 * password file, both set once in the private constructor and returned through get() and the two
 * getters. Construction stops with IllegalStateException if the agent cannot be created or the
 * password file cannot be read. main is a command-line round trip: it loads a properties file,
 * encrypts a user id and the backend password to Base64, prints both, then decrypts the user id
 * and compares it with the input.
 */
package com.quatator.intkit.core.security.encryption;

import com.quatator.intkit.core.security.SecurityProperties;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.logging.ConsoleAppLogger;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.security.encryption.SecurePasswordFile;
import com.quatator.security.exception.SecurityException;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * The SSO assistant is used by application framework managers and components to obtain framework wide SSO specific services.
 */
public final class SSOAssistant {

    /**
     * The logger is named after the UserFactory package, not this class's package.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(UserFactory.class.getPackage().getName());

    /**
     * Built during class initialization, so an exception thrown by the constructor reaches the
     * first caller as ExceptionInInitializerError.
     */
    private static final SSOAssistant SINGLETON = new SSOAssistant();

    private final IEncryptionAgent ssoEncryptionAgent;

    private final SecurePasswordFile backendPasswordFile;

    public static SSOAssistant get() {
        return SINGLETON;
    }

    /**
     * The checked SecurityException is wrapped in IllegalStateException, so the constructor never
     * returns with a null agent.
     */
    private static IEncryptionAgent createEncryptionAgent() {
        // SSO is turned on, so use our SSO supported encryption agent
        IEncryptionAgent encryptionAgent = null;
        try {
            LOGGER.info("SSO is turned on for this application. Creating the SSO encryption agent for user name / password encryption");
            encryptionAgent = SSOEncryptionAgent.create();
        } catch (SecurityException exception) {
            ExceptionLogger.log(exception, UserFactory.class, "createEncryptionAgent");
            throw new IllegalStateException("Unable to create the SSO encryption agent instance", exception);
        }
        return encryptionAgent;
    }

    /**
     * Constructor.
     */
    private SSOAssistant() {
        super();
        // The agent is created before the password file is read, so if the agent fails, the file
        // is never read.
        this.ssoEncryptionAgent = createEncryptionAgent();

        try {
            this.backendPasswordFile = SecurityProperties.getBackendPasswordFile();
        } catch (IOException e) {
            ExceptionLogger.log(e, getClass(), "SSOAssistant");
            throw new IllegalStateException("Unable to read backend secure password file. Check client API JAR.", e);
        }
    }

    public IEncryptionAgent getSSOEncryptionAgent() {
        return ssoEncryptionAgent;
    }

    public SecurePasswordFile getBackendPasswordFile() {
        return backendPasswordFile;
    }

    /**
     * args[0] is the user id and args[1] the properties file path; with fewer than two arguments,
     * args[1] fails first and the catch below prints the error.
     */
    public static void main(final String[] args) {

        try {
            AppProperties.loadApplicationPropertiesFile(args[1]);

            final SSOAssistant ssoAssistant = new SSOAssistant();
            final IEncryptionAgent agent = ssoAssistant.getSSOEncryptionAgent();

            final String unencryptedUserId = args[0];
            // SSOEncryptionAgent ignores the salt, so null is harmless here; the result is the
            // cipher encryption prefix followed by the Base64 text.
            String userId = agent.encrypt(unencryptedUserId, null, IEncryptionAgent.EncodingType.BASE64);
            final String unencryptedPassword = ssoAssistant.getBackendPasswordFile().getPassword();
            String password = agent.encrypt(unencryptedPassword, null, IEncryptionAgent.EncodingType.BASE64);

            ConsoleAppLogger.INFO.print(String.format("%s encrypted is '%s'", "The backend password", password));
            ConsoleAppLogger.INFO.print(String.format("%s encrypted is '%s'", unencryptedUserId, userId));

            // decrypt drops the first prefix-length characters before Base64 decoding, which
            // undoes the prefix added by encrypt.
            String decryptedUserId = agent.decrypt(userId, IEncryptionAgent.EncodingType.BASE64);

            if (decryptedUserId.equals(unencryptedUserId)) {
                ConsoleAppLogger.INFO.print("Successful encryption and then decryption");
            } else {
                // This is thrown inside the try, so the catch below prints it and main returns
                // normally.
                throw new IllegalStateException("Unsuccessful encryption and then decryption");
            }
        } catch (Exception exception) {
            ConsoleAppLogger.ERROR.print(exception);
        }
    }
}
