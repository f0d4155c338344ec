package com.quatator.intkit.core.security.batch;

import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.utils.FileDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * This class is responsible for serialization/de-serialization/building of
 * batch user instances. The keystore encryption algorithms will be
 * applied to the contained username and password. Note: the batch user's
 * other details such as permissions and user groups are not encrypted.
 */
public final class BatchUserManager {
	/**
	 * Static logger for this class.
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(BatchUserManager.class.getPackage().getName());

	/**
	 * Singleton instance
	 */
	private static final BatchUserManager SINGLETON = new BatchUserManager();

	/**
	 * Gets the singleton instance of this class.
	 * 
	 * @return Returns the singleton instance of this class.
	 */
	public static BatchUserManager get() {
		// The instance holds no state, so every caller shares it freely.
		return SINGLETON;
	}

	/**
	 * Constructor
	 */
	private BatchUserManager() {
	}

	/**
	 * Writes a batch user instance out to the file system
	 * 
	 * @param user
	 *            The batch user.
	 * @param batchUserFile
	 *            The output file (reference).
	 * @param agent
	 *            The credentials agent to use in order to encrypt the userName
	 *            and password as they appear in the batch user instance.
	 * @return The encrypted copy of the batch user that was written.
	 * @throws IOException
	 *             Thrown when any type of exception occurs during electronic
	 *             transfer of data.
	 * @throws com.quatator.security.exception.SecurityException
	 *             Thrown when any type of security encryption operation error
	 *             occurs.
	 */
	public BatchUser writeUser(final BatchUser user, final File batchUserFile, final CredentialsAgent agent) throws IOException, com.quatator.security.exception.SecurityException {

		FileDirectory.buildDirectory(batchUserFile, 1);
		LOGGER.info("Creating batch user output file: " + batchUserFile.getAbsolutePath());
		OutputStream os = null;
		try {
			// Opening the file truncates any existing content before encryption starts. If
			// encryption or writing then fails, an empty or partial file is left behind, and the
			// stream is still closed in finally.
			os = new FileOutputStream(batchUserFile);
			// The inner overload never closes its ObjectOutputStream wrapper. Closing the file
			// stream here is what ends the write.
			return writeUser(user, os, agent);
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Writes an instance of a batch user out to the provide output stream.
	 * 
	 * @param user
	 *            The batch user object to write to the stream.
	 * @param outputStream
	 *            The output stream to write to.
	 * @param agent
	 *            The credential agent to use for encryption operations.
	 * @return The encrypted copy of the batch user that was written.
	 * @throws IOException
	 *             Thrown when any type of exception occurs during electronic
	 *             transfer of data.
	 * @throws com.quatator.security.exception.SecurityException
	 *             Thrown when any type of security encryption operation error
	 *             occurs.
	 */
	public BatchUser writeUser(final BatchUser user, final OutputStream outputStream, final CredentialsAgent agent) throws IOException, com.quatator.security.exception.SecurityException {
		
		ObjectOutputStream os = null;
		try {
			// Clone first so the caller's object keeps its plaintext username and password. Only
			// the copy is encrypted and serialised.
			final BatchUser encryptedBatchUser = (BatchUser) user.clone();
			final String unencryptedUserName = user.getUsername();
			final String unencryptedPassword = user.getPassword();
			LOGGER.info("Encrypting username and password");
			final String encryptedUsername = agent.encrypt(unencryptedUserName, null, CredentialsAgent.EncodingType.BASE64);
			final String encryptedPassword = agent.encrypt(unencryptedPassword, unencryptedUserName, CredentialsAgent.EncodingType.BASE64);

			encryptedBatchUser.setUsername(encryptedUsername);
			encryptedBatchUser.setPassword(encryptedPassword);

			// The wrapper is not closed, so the caller's stream stays open and remains the
			// caller's to close.
			os = new ObjectOutputStream(outputStream);
			os.writeObject(encryptedBatchUser);
			return encryptedBatchUser;
		} catch (CloneNotSupportedException cnse) {
			// BatchUser implements Cloneable, so this path is not expected in practice. It is
			// rethrown unchecked.
			throw new IllegalArgumentException(cnse);
		}
	}

	/**
	 * Reads in a batch user object from the file system (presumed to be a serialized version of the batch user class, fully de-serializable).
	 * @param batchUserFileResource The fully qualified file resource that contains the serialize/de-serializable batch user class in its entirety.
	 * @param agent The credential agent to use for decryption operations (on the contained username/password).
	 * @param leavePasswordEncrypted Control parameter signifying if the contained password stays encrypted (true) or is decrypted (false)
	 * @return A batch user object, which will be identical to the written object with decryption operations carried out as specified.
	 * @throws IOException Thrown when any type of exception occurs during electronic transfer of data.
	 * @throws com.quatator.security.exception.SecurityException Thrown when any type of security encryption operation error occurs.
	 * @throws IllegalArgumentException Thrown when the serialized content cannot be resolved to a known class.
	 */
	public BatchUser readUser(final FileResource batchUserFileResource, final CredentialsAgent agent, final boolean leavePasswordEncrypted) throws IOException, com.quatator.security.exception.SecurityException {
		
		// The stream is closed even when deserialising or decrypting fails.
		final InputStream ios = batchUserFileResource.open();
		try {
			return readUser(ios, agent, leavePasswordEncrypted);
		} finally {
			ios.close();
		}
	}

	/**
	 * Reads in a batch user object from an input stream (presumed to be a serialized version of the batch user class, fully de-serializable).
	 * @param inputStream The input stream as referenced from a resource, often a file (via a FileResource) but the input stream could come from several sources and this method is designed to handle those without concern to its underlying structure.
	 * @param agent The credential agent to use for decryption operations (on the contained username/password).
	 * @param leavePasswordEncrypted Control parameter signifying if the contained password stays encrypted (true) or is decrypted (false)
	 * @return A batch user object, which will be identical to the written object with decryption operations carried out as specified.
	 * @throws IOException Thrown when any type of exception occurs during electronic transfer of data.
	 * @throws com.quatator.security.exception.SecurityException Thrown when any type of security encryption operation error occurs.
	 * @throws IllegalArgumentException Thrown when the serialized content cannot be resolved to a known class.
	 */
	public BatchUser readUser(final InputStream inputStream, final CredentialsAgent agent, final boolean leavePasswordEncrypted) throws IOException, com.quatator.security.exception.SecurityException {

		ObjectInputStream input;
		try {
			// The filter must be installed before the first readObject. The pattern ends in "!*",
			// so any class not listed is rejected with InvalidClassException, an IOException.
			// java.lang.Object admits the Object[] backing ArrayList, since array classes are
			// matched by their element type. A new field type in BatchUser or Id has to be added
			// to this pattern.
			input = new ObjectInputStream(inputStream);
			// only the classes a batch user is made of are read
			input.setObjectInputFilter(ObjectInputFilter.Config.createFilter(BatchUser.class.getName() + ";com.quatator.id.Id;java.util.ArrayList;java.lang.Object;!*"));
			// A stream whose top object is an allowed class other than BatchUser fails here with
			// ClassCastException.
			final BatchUser batchUser = (BatchUser) input.readObject();
			LOGGER.info("Decrypting username and password");
			// The username is always decrypted. With leavePasswordEncrypted true, the result mixes
			// a plaintext username with an encrypted password.
			batchUser.setUsername(agent.decrypt(batchUser.getUsername(), CredentialsAgent.EncodingType.BASE64));
			if (!leavePasswordEncrypted) {
				batchUser.setPassword(agent.decrypt(batchUser.getPassword(), CredentialsAgent.EncodingType.BASE64));
			}
			return batchUser;
		} catch (ClassNotFoundException e) {
			// Reported as IllegalArgumentException, as documented, rather than as a checked
			// exception.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Creates an ISecurityProfile from a batch user object.
	 * 
	 * @param batchUser The models the substance of the security profile.
	 * @return The security profile that is constructed from the information contents of the batch user.
	 * @throws com.quatator.security.exception.SecurityException Thrown when a named permission or user group is not available.
	 */
	public ISecurityProfile buildSecurityProfile(final BatchUser batchUser) throws com.quatator.security.exception.SecurityException {

		LOGGER.info("Building a security profile from a batch user");
		final SecurityModelFactory factory = SecurityModelFactory.get();
		final ISecurityProfileManager spm = SecurityProfileManager.get();
		// The subject takes username and password as they are on the batch user, so the password
		// form depends on how readUser was called.
		final ISubject subject = factory.createSubject(batchUser.getUsername(), batchUser.getPassword());
		final IUserPrincipal userPrincipal = subject.getPrincipal();
		// The id must be set before the role is created below, because the role is built from
		// userPrincipal.getId().
		userPrincipal.setId(batchUser.getSubjectId());
		final IUserInfo userInfo = factory.createUserInfo();
		userInfo.setName("User", "Batch", null);
		subject.setUserInfo(userInfo);
		final ISecurityProvider securityProvider = spm.getSecurityProvider();

		final IRoles roles = factory.createRoles();
		// A single role, keyed by the principal's id, receives every listed permission.
		final IRole role = factory.createRole(userPrincipal.getId(), userPrincipal);
		roles.add(role);
		// Every permission is resolved before any user group is touched. An unknown permission
		// therefore throws without adding the principal to any group.
		for (String permissionName : batchUser.getPermissions()) {
			IPermission permission = securityProvider.getPermission(permissionName);
			if (permission == null) {
				String errMsg = "No permission available for permission named: " + permissionName;
				LOGGER.severe(errMsg);
				throw new com.quatator.security.exception.SecurityException(errMsg);
			}
			role.addPermission(permission);
		}
		final IUserGroups userGroups = factory.createUserGroups();
		// The first unknown group name throws. The principal stays a member of groups already
		// processed, since addMember acts on the provider's group objects.
		for (String userGroupName : batchUser.getUserGroups()) {
			IUserGroup userGroup = securityProvider.getUserGroup(userGroupName);
			if (userGroup == null) {
				String errMsg = "No user group available for user group named: " + userGroupName;
				LOGGER.severe(errMsg);
				throw new com.quatator.security.exception.SecurityException(errMsg);
			}
			userGroup.addMember(userPrincipal);
			userGroups.add(userGroup);
		}

		// Reached only after every permission and user group name has resolved.
		final ISecurityProfile securityProfile = spm.create();

		securityProfile.setSubject(subject);
		securityProfile.setRoles(roles);
		securityProfile.setUserGroups(userGroups);
		LOGGER.info("Successfully built security profile for batch user id: " + subject.getId());
		return securityProfile;
	}
}
