/*
 * Command-line tool that turns a plain user id and password into an encrypted batch user file for
 * later batch processing. main parses the arguments and builds an encryption agent of the chosen
 * type with its key read from the keystore resource. It wraps that agent in a CredentialsAgent,
 * fills a BatchUser with the subject id, name, password, permissions and user groups, and hands it
 * to BatchUserManager to encrypt and serialize. The file is then read back with the same agent and
 * compared to the in-memory user to confirm the round trip.
 */
package com.quatator.intkit.core.security.batch;

import com.quatator.id.Id;
import com.quatator.logging.ConsoleAppLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.encryption.EncryptionAgentFactory;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.utils.CommandLineArgument;
import com.quatator.utils.CommandLineParser;
import com.quatator.utils.CommandLineParsingException;
import com.quatator.utils.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class is used to provide a way to encrypt credentials for later use by
 * batch processes
 */
public final class BatchUserConsoleApp {
	
	/**
	 * Static logger for this class.
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(BatchUserConsoleApp.class.getPackage().getName());
	
	/**
	 * Argument key values.
	 */
	private static final int USERNAME_ARG_KEY = 0;
	/**
	 * Each key is the previous one plus one, so the keys run 0 to 7 from user id to help; main
	 * uses them to fetch each parsed argument from the CommandLineParser.
	 */
	private static final int PASSWORD_ARG_KEY = USERNAME_ARG_KEY + 1;
	private static final int PERMISSIONS_ARG_KEY = PASSWORD_ARG_KEY + 1;
	private static final int USERGROUPS_ARG_KEY = PERMISSIONS_ARG_KEY + 1;
	private static final int ENCRYPTION_TYPE_ARG_KEY = USERGROUPS_ARG_KEY + 1;
	private static final int KEYSTORE_ARG_KEY = ENCRYPTION_TYPE_ARG_KEY + 1;
	private static final int OUTFILENAME_ARG_KEY = KEYSTORE_ARG_KEY + 1;
	private static final int HELP_ARG_KEY = OUTFILENAME_ARG_KEY + 1;
	
	/**
	 * Default output file name 
	 */
	private static final String DEFAULT_OUTPUT_FILENAME = "batchuser.usr";
	
	/**
	 * The set of command line arguments to be analyzed.
	 */	
	private static final CommandLineArgument[] COMMAND_LINE_ARG_SETUP = {
			// user id
			new CommandLineArgument("userid", 
					USERNAME_ARG_KEY,
					null),
			// password
			new CommandLineArgument("password", 
					PASSWORD_ARG_KEY,
					null),
			// permissions			
			new CommandLineArgument("permissions", 
					PERMISSIONS_ARG_KEY,
					null),		
			// user groups			
			new CommandLineArgument("usergroups", 
					USERGROUPS_ARG_KEY,
					null),					
			// encryption type
			new CommandLineArgument("encryption_type", 
					ENCRYPTION_TYPE_ARG_KEY,
					IEncryptionAgent.EncryptionType.Blowfish.name()),			
			// key store
			new CommandLineArgument("keystore", 
					KEYSTORE_ARG_KEY,
					"(asResource)keystore/acsi.key"),
			// output file			
			new CommandLineArgument("outfile", 
					OUTFILENAME_ARG_KEY,
					DEFAULT_OUTPUT_FILENAME),
			// help screen
			new CommandLineArgument("h", 
					HELP_ARG_KEY,
					null) };
	
	/**
	 * Called for -h and after each handled error, so the text shown here is the only guidance a
	 * failed run gives.
	 */
	private static void printUsage(final String hostingClassName) {
		ConsoleAppLogger.INFO.print("Usage: java " + hostingClassName);
		ConsoleAppLogger.INFO.print("\t\t-userid <batch user subject id=batch user name>");
		ConsoleAppLogger.INFO.print("\t\t-password <plain text password> will be encrypted in its restful state");
		ConsoleAppLogger.INFO.print("\t\t-permissions <permission-name-1,permission-name-2,permission-name-n> a comma delimited list of permission names, no spaces between each permission name");
		ConsoleAppLogger.INFO.print("\t\t-usergroups <usergroup-name-1,usergroup-name-2,usergroup-name-n> a comma delimited list of usergroup names, no spaces between each usergroup names");
		ConsoleAppLogger.INFO.print("\t\t-encryption_type <encryption algorithm>, default is " + IEncryptionAgent.EncryptionType.Blowfish.name()
				+ ", other possible choices are: " + IEncryptionAgent.EncryptionType.AES.name() + " and " + IEncryptionAgent.EncryptionType.DESede.name());
		ConsoleAppLogger.INFO.print("\t\t-keystore < file name of key store file>, default is: (asResource)keystore/acsi.key");
		ConsoleAppLogger.INFO.print("\t\t-outfile <name of the output file>, default is: " + DEFAULT_OUTPUT_FILENAME);
		ConsoleAppLogger.INFO.print("\t\t-h prints this screen");
	}

	/**
	 * Private constructor for this class.
	 */
	private BatchUserConsoleApp() {
	}

	/**
	 * Deconstruct an ID and NAME pair
	 * @param idNamePair The ID and NAME pair as a single concatenated string, such as: 10=Subject
	 * @return The NameValuePair&lt;Id, String&gt; representation of the identifer(name) pair
	 */
	private static NameValuePair<Id, String> getIdNamePair(final String idNamePair) {
		// Only the first '=' splits the pair, so "10=a=b" gives id 10 and name "a=b".
		int equalsSignPos = idNamePair.indexOf('=');
		
		if (equalsSignPos == -1) {
			throw new IllegalArgumentException("Id / name value pair expected to contain an '=' sign but one was not found: " + idNamePair);
		}
		// Both parts are trimmed, so " 10 = Subject " still gives Id 10 and name "Subject"; a
		// non-numeric id part makes Integer.parseInt throw NumberFormatException.
		String idValue = idNamePair.substring(0, equalsSignPos).trim();
		String nameValue = idNamePair.substring(equalsSignPos + 1).trim();
		return new NameValuePair<Id, String>(new Id(Integer.parseInt(idValue)), nameValue);
	}
	
	/**
	 * Get a comma delimited value set into a list form
	 * @param commaDelimitedValue A comma delimited list of values concatenated
	 * @return The list where each entry was at one time a comma delimited value.
	 */
	private static List<String> getCommaDelimitedValueAsList(final String commaDelimitedValue) {
		List<String> valueList = new ArrayList<String>();		
		// A missing argument yields an empty list, so the user gets no permissions or groups
		// rather than a failure.
		if (commaDelimitedValue == null) {
			return valueList;
		}
		// Entries are not trimmed and String.split drops trailing empty strings: "a,b," gives [a,
		// b], "a,,b" gives [a, , b], "a, b" keeps the space in " b", and an empty string gives one
		// empty entry.
		String[] values = commaDelimitedValue.split(",");
		for(String value : values ) {
			valueList.add(value);			
		}
		return valueList;
	}
	
	
	/**
	 * The main entry point for this executable. Allows for encryption of usernames and passwords so that the applications can utilize them in batch processing.
	 * @param args The command line arguments.
	 */
	public static void main(final String[] args) {
		try {
			final CommandLineParser cmdLineParser = new CommandLineParser(COMMAND_LINE_ARG_SETUP);

			// parse the command line arguments
			cmdLineParser.parse(args);

			// Help is checked before any other argument is read, so -h works even without a user
			// id or password.
			final CommandLineArgument helpArg = cmdLineParser.getCommandLineArgument(HELP_ARG_KEY);
			if (helpArg.isPresent()) {
				printUsage(BatchUserConsoleApp.class.getName());
				return;
			}
			LOGGER.info("Creating batch user");
			// For "-userid 10=Subject" this yields Id 10 as the pair's name and "Subject" as its
			// value.
			NameValuePair<Id, String> subjectIdUserName = getIdNamePair(cmdLineParser.getCommandLineArgument(USERNAME_ARG_KEY).getValue());
			String password = cmdLineParser.getCommandLineArgument(PASSWORD_ARG_KEY).getValue();
			String permissionsValue = cmdLineParser.getCommandLineArgument(PERMISSIONS_ARG_KEY).getValue();
			String usergroupsValue = cmdLineParser.getCommandLineArgument(USERGROUPS_ARG_KEY).getValue();
			String keystoreFileName = cmdLineParser.getCommandLineArgument(KEYSTORE_ARG_KEY).getValue();
			// Enum valueOf throws IllegalArgumentException for any name that is not a constant,
			// matched case-sensitively; the argument defaults to Blowfish.
			IEncryptionAgent.EncryptionType encryptionType = IEncryptionAgent.EncryptionType.valueOf(cmdLineParser.getCommandLineArgument(ENCRYPTION_TYPE_ARG_KEY).getValue());

			EncryptionAgentFactory factory = new EncryptionAgentFactory(encryptionType);
			IEncryptionAgent encryptionAgent = factory.create();

			LOGGER.info("Reading key store file: " + keystoreFileName);
			FileResource keystoreFile = new FileResource(keystoreFileName);
			// The key must be loaded into the agent before the CredentialsAgent uses it, since
			// every later encrypt and decrypt goes through it.
			encryptionAgent.setKey(keystoreFile);
			CredentialsAgent credentialsAgent = new CredentialsAgent(encryptionAgent);
			// The pair's name holds the Id and its value holds the user name, matching the
			// BatchUser constructor order of subject id, user name, password.
			BatchUser batchUser = new BatchUser(subjectIdUserName.getName(), subjectIdUserName.getValue(), password);
			List<String> permissions = getCommaDelimitedValueAsList(permissionsValue);
			for(String permission : permissions) {
				batchUser.addPermission(permission);				
			}
			List<String> userGroups = getCommaDelimitedValueAsList(usergroupsValue);
			for(String userGroup : userGroups) {
				batchUser.addUserGroup(userGroup);
			}
			final File outputFile = new File(cmdLineParser.getCommandLineArgument(OUTFILENAME_ARG_KEY).getValue());
			// writeUser encrypts the user name and password on a clone, so batchUser keeps its
			// plain values for the comparison below.
			BatchUserManager.get().writeUser(batchUser, outputFile, credentialsAgent);
			LOGGER.info("Success");
			FileResource batchUserFR = new FileResource(outputFile.getAbsolutePath());
			// Passing false decrypts the password as well as the user name, so a correct round
			// trip gives back the plain values and the equality check can succeed.
			BatchUser readBackUser = BatchUserManager.get().readUser(batchUserFR, credentialsAgent, false);
			// equals compares subject id, user name, password, permissions and user groups, so a
			// mismatch in any of these fails the check, which is only logged and does not stop the
			// tool.
			if (readBackUser.equals(batchUser)) {
				LOGGER.info("De-serialized batch user checked for equality");
			} else {
				LOGGER.info("De-serialized batch user failed to check for equality");				
			}
		} catch (final CommandLineParsingException cmdle) {
			// Only parsing, security and I/O errors are caught here, each printing the error and
			// then the usage; other runtime exceptions leave main uncaught.
			ConsoleAppLogger.ERROR.print(cmdle);
			printUsage(BatchUserConsoleApp.class.getName());
		} catch (final com.quatator.security.exception.SecurityException se) {
			ConsoleAppLogger.ERROR.print(se);
			printUsage(BatchUserConsoleApp.class.getName());
		} catch (final IOException ioe) {
			ConsoleAppLogger.ERROR.print(ioe);
			printUsage(BatchUserConsoleApp.class.getName());
		}
	}
}
