package com.quatator.intkit.core.security;

import com.quatator.resource.FileResource;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.security.encryption.SecurePasswordFile;
import com.quatator.utils.AppProperties;

import java.io.IOException;

/**
 * Contains all of the application property values for operating the security framework
 */
public final class SecurityProperties {
	/**
	 * Read once when the class loads, so changing the property needs a restart. An unrecognised
	 * type name makes valueOf throw IllegalArgumentException, which surfaces as
	 * ExceptionInInitializerError on first use of this class.
	 */
	private static final IEncryptionAgent.EncryptionType ENCRYPTION_TYPE = IEncryptionAgent.EncryptionType.valueOf(AppProperties.getAppProperties()
			.getStringProperty("ik.security.default_encryption_type", IEncryptionAgent.EncryptionType.AES.name())); 

	/**
	 * Holds only static lookups and is never instantiated.
	 */
	private SecurityProperties() {
	}

	/**
	 * Gets the numeric provisioning flag.
	 * @return The numeric provisioning flag.
	 */
	public static boolean numericProvisioningOn() {
		// Looked up on every call rather than cached in this class, unlike the encryption type.
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty("security.numeric_provisioning_flag", false);
	}
	
	/**
	 * Gets a boolean flag indicating when true, roles are interpreted by name in the context of the user's user group. When false, roles are interpreted by name only and have a general context irregardless of the user's user group associations.
	 * @return True when roles are to be interpretted by name in a context of a user's user group(s), otherwise false when roles a generic in nature irregardless of the user's user group membership.
	 */
	public static boolean rolesAreSpecificByUserGroup() {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty("security.roles_are_specific_by_usergroup_flag", false);
	}

	//
	// encryption properties and defaults
	//
	
	/**
	 * The default encryption type for security encryption operations
	 * @return The encryption type in place
	 */
	public static IEncryptionAgent.EncryptionType getEncryptionType() {
		// Always the value fixed at class load. The cipher lookups below key their property names
		// on it too.
		return ENCRYPTION_TYPE;
	}
	
	/**
	 * Get the cipher transformation setting
	 * @return The cipher transformation setting
	 */
	public static String getCipherTransformationSetting() {
		// Both the property name and the default follow the encryption type. For AES the lookup is
		// "ik.security.AES.cipher_transformation" and the default is "AES/CBC/PKCS5Padding".
		return AppProperties.getAppProperties().getStringProperty(
			getCipherTransformationPropertyLookup(ENCRYPTION_TYPE), String.format("%s/CBC/PKCS5Padding", ENCRYPTION_TYPE.name()));
	}
	
	/**
	 * The property name to look up in the application properties file in order to retrieve the cipher transformation setting for the specified encryption type
	 * @param encryptionType The encryption type
	 * @return The cipher transformation property name
	 */
	private static String getCipherTransformationPropertyLookup(final IEncryptionAgent.EncryptionType encryptionType) {
		return String.format("ik.security.%s.cipher_transformation", encryptionType.name());
	}
	
	/**
	 * The property name to look up in the application properties file in order to retrieve the cipher setting for the specified encryption type
	 * @param encryptionType The encryption type
	 * @param keySuffix The suffix appended to the property lookup
	 * @return The cipher setting property name
	 */
	private static String getCipherKeyPropertyLookup(final IEncryptionAgent.EncryptionType encryptionType, final String keySuffix) {
		// For example, AES with suffix "salt" gives "ik.security.AES.key.salt". A dotted suffix
		// such as "init.vector" just lengthens the name.
		return String.format("ik.security.%s.key.%s", encryptionType.name(), keySuffix);
	}
	
	/**
	 * Get the cipher's key pass phrase
	 * @return The cipher key pass phrase 
	 */
	public static String getCipherKeyPassPhrase() {
		return AppProperties.getAppProperties().getStringProperty(
			getCipherKeyPropertyLookup(ENCRYPTION_TYPE, "passphrase"), "<CIPHER_KEY_PASSPHRASE>");
	}
	
	/**
	 * Get the cipher's salt
	 * @return The cipher salt
	 */
	public static String getCipherKeySalt() {
		return AppProperties.getAppProperties().getStringProperty(
			getCipherKeyPropertyLookup(ENCRYPTION_TYPE, "salt"), "<CIPHER_KEY_SALT>");
	}
	
	/**
	 * Get the cipher's hash name
	 * @return The cipher hash name
	 */
	public static String getCipherKeyHashName() {
		return AppProperties.getAppProperties().getStringProperty(
			getCipherKeyPropertyLookup(ENCRYPTION_TYPE, "hash_name"), "SHA-1");
	}
	
	/**
	 * Gets the cipher initial vector
	 * @return The cipher initial vector
	 */
	public static String getCipherInitVector() {
		return AppProperties.getAppProperties().getStringProperty(
			getCipherKeyPropertyLookup(ENCRYPTION_TYPE, "init.vector"), "F46A77F0ECA2F182");
	}
	
	/**
	 * Gets the cipher key size
	 * @return The cipher key size
	 */
	public static int getCipherKeySize() {
		// Parsed as an int. Absent the property, the fallback is 256.
		return AppProperties.getAppProperties().getIntProperty(
			getCipherKeyPropertyLookup(ENCRYPTION_TYPE, "size"), 256);
	}
	
	/**
	 * Gets the cipher key iterations settings
	 * @return The cipher key iterations
	 */
	public static int getCipherKeyIterations() {
		return AppProperties.getAppProperties().getIntProperty(
			getCipherKeyPropertyLookup(ENCRYPTION_TYPE, "iterations"), 2);
	}
	
	/**
	 * Gets a flag indicating this solution makes use of SSO techniques for authentication 
	 * @return True when this solution makes use of SSO techniques for authentication
	 */	
	public static boolean isSSOActive() {
		// UserFactory caches this result when it loads, so later changes to the property do not
		// reach the users it creates.
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty("ik.security.SSO_is_active", false);
	}

	/**
	 * Gets the password file used to aid in SSO processes 
	 * @return A password file to be used for SSO processing in lieu of actual user's credentials
	 * @throws IOException When the password file cannot be loaded 
	 */
	public static SecurePasswordFile getBackendPasswordFile() throws IOException {
		// The path, including any "(asResource)" prefix, is handed to FileResource unchanged.
		final String passwordFilePath = AppProperties.getAppProperties().getStringProperty("ik.security.SSO.password.file", "(asResource)keystore/dc-password.bin");
		// Load failures reach the caller as IOException.
		return SecurePasswordFile.load(new FileResource(passwordFilePath));
	}

	/**
	 * Gets the cipher encryption prefix
	 * @return The cipher encryption prefix
	 */
	public static String getCipherEncryptionPrefix() {
		return AppProperties.getAppProperties().getStringProperty(
			getCipherKeyPropertyLookup(ENCRYPTION_TYPE, "encryption.prefix"), "||");
	}
	
}
