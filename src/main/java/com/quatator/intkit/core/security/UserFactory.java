package com.quatator.intkit.core.security;

import com.quatator.intkit.core.security.batch.BatchUser;
import com.quatator.intkit.core.security.encryption.SSOAssistant;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.service.security.User;
import com.quatator.utils.text.StringUtilities;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Responsible for creating instances of User objects based on various agreed
 * upon semantics.
 */

public final class UserFactory {
	
	/**
	 * The static logger to use across all user factory instances.
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(UserFactory.class.getPackage().getName());
	
	/**
	 * Captured once at class load. Every User built here carries this value, and toggling the
	 * property afterwards has no effect.
	 */
	private static final boolean SSO_IS_ACTIVE = SecurityProperties.isSSOActive();
	
	/**
	 * Default constructor for this class. Not to be externally accessible in order to enforce the use of the {@code create} operation(s).
	 */
	private UserFactory() { }
	
	
	/**
	 * Creates a User object intended for the case where a user has already performed a
	 * login operation against a security service and the application wants a User object
	 * for use. 
	 * @param securityProfile The security profile produced by the login operation.
	 * @return A new instance of a User based on the security profile.
	 * @throws com.quatator.security.exception.SecurityException on any processing error.
	 */
	public static User create(ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		// A null profile or subject fails here with NullPointerException.
		final ISubject subject = securityProfile.getSubject();
		String userId = subject.getLoginId();
		final CredentialsAgent credentialsAgent = CredentialsAgent.get();
		Map<Object, Object> credentials = subject.getCredentials();
		String password = null;
		
		// With SSO on, the subject's own credentials are ignored. Both the login id and the
		// backend file's password are encrypted by the SSO agent and BASE64-encoded.
		if (SSO_IS_ACTIVE) {
			LOGGER.info("SSO back end processing is activated for this application");
			final SSOAssistant ssoAssistant = SSOAssistant.get();
			final IEncryptionAgent agent = ssoAssistant.getSSOEncryptionAgent();
			
			userId = agent.encrypt(userId, null, IEncryptionAgent.EncodingType.BASE64);
			password = agent.encrypt(ssoAssistant.getBackendPasswordFile().getPassword(), null, IEncryptionAgent.EncodingType.BASE64);			
		} else {
			LOGGER.info("SSO back end processing is NOT activated for this application");
			// The password stays null when there are no credentials or the "epassword" entry is
			// missing or empty. The User is still built in that case.
			if (credentials != null) {
				String encryptedPassword = (String) credentials.get("epassword");
				if (!StringUtilities.isEmpty(encryptedPassword)) {
					password = credentialsAgent.decrypt(encryptedPassword);
				}
			}			
		}
		return new User(userId, password, SSO_IS_ACTIVE);
	}

	/**
	 * Creates a User object from a batch user 
	 * @param batchUser The batchUser.
	 * @return A new instance of a User based on a batch user.
	 */
	public static User create(BatchUser batchUser) {
		// Username and password go in exactly as they stand on the batch user. Whether the
		// password is still encrypted depends on how the batch user was read.
		final User user = new User(batchUser.getUsername(), batchUser.getPassword(), SSO_IS_ACTIVE);
		user.setVariable("IS_BATCH_USER", Boolean.TRUE);
		return user;
	}
	
	/**
	 * Creates a User object intended for the case where a user has already performed a
	 * login operation against a security service and the application wants a User object
	 * for use.
	 * @return A new instance of a User based on the currently logged in user on the local thread.
	 * @throws com.quatator.security.exception.SecurityException on any processing error.
	 */
	public static User create() throws com.quatator.security.exception.SecurityException {
	    LoggingContext loggingContext = LoggingContextStore.getLoggingContext();
	    // Without a logging context on this thread there is no session to find the profile by, so
	    // this fails instead of building a user.
	    if (loggingContext == null) {
	    	throw new com.quatator.security.exception.SecurityException("Unable to acquire logging context on thread so unable to ascertain security profile");
	    }

		return create(
				SecurityProfileManager.get().acquire(loggingContext.getSession()));
	}
	
}
