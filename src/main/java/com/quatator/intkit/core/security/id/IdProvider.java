package com.quatator.intkit.core.security.id;

import com.quatator.database.provider.BaseDBProvider;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.resource.FileResource;
import com.quatator.security.encryption.EncryptionAgentFactory;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.security.encryption.SecurePasswordFile;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.security.Key;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** This class allows you to use an endpoint's native key as the key passed to ACSI.
For example, to acquire an ACSI specific Id with a key of "1234567", pass that in
the acquire(String) method. To retrieve the ACSI specific Id for the key of "1234567",
pass that key in the acquire method
*/
public class IdProvider extends BaseDBProvider
{
	private static final String TABLE_NAME                 			= "id_store";
	private static final String KEY_VALUE_COLUMN_NAME               = "key_value";
	private static final String KEY_TYPE_COLUMN_NAME                = "key_type";
	private static final String ID_VALUE_COLUMN_NAME                = "id_value";

	private static final String[] NON_KEY_VALUE_COLUMN_NAMES   		= { KEY_TYPE_COLUMN_NAME, ID_VALUE_COLUMN_NAME };
	private static final String[] NON_ID_VALUE_COLUMN_NAMES			= { KEY_TYPE_COLUMN_NAME, KEY_VALUE_COLUMN_NAME };

	/**
	 * The insert binds key value, then key type, then ID value, which is the order persist sets
	 * parameters 1 to 3; reordering the column arrays requires reordering those setters.
	 */
	private static final String INSERT_ID_TABLE_STATEMENT           = databaseAgent.normalizeSQLStatement(
		buildInsertStatement(TABLE_NAME, KEY_VALUE_COLUMN_NAME, NON_KEY_VALUE_COLUMN_NAMES));
	
	/**
	 * Matches on the encrypted key value and the key type, so the same native key can map to
	 * different IDs under different key types.
	 */
	private static final String SELECT_ID_VALUE_FROM_ID_STORE_TABLE_STATEMENT = databaseAgent
		.normalizeSQLStatement(buildSelectStatement(TABLE_NAME, KEY_VALUE_COLUMN_NAME, NON_KEY_VALUE_COLUMN_NAMES)
			+ " AND " + KEY_TYPE_COLUMN_NAME + " =?");

	/**
	 * Matches on ID value and key type; reverseLookup binds the ID first and the key type second.
	 */
	private static final String SELECT_KEY_VALUE_FROM_ID_STORE_TABLE_STATEMENT = databaseAgent
		.normalizeSQLStatement(buildSelectStatement(TABLE_NAME, ID_VALUE_COLUMN_NAME, NON_ID_VALUE_COLUMN_NAMES)
			+ " AND " + KEY_TYPE_COLUMN_NAME + " =?");
	
	
	/**
	 * The type of ID value; the IdProvider defaults to a 32-bit
	 * integer ID type value.
	 */
	public static enum IdType { Integer, Long }; 
	
	/**
	 * Every lookup, insert and ID generation is scoped by this value.
	 */
	protected final String keyType;

	/** The type of ID to generate */
	private final IdType idType;
	
	/**
	 * When set, create() returns this same ID for every new key instead of generating one, so two
	 * new keys would share it.
	 */
	private Id idToUse;	
	
	/**
	 * The agent used to encrypt and decrypt key values
	 */
	private final IEncryptionAgent encryptionAgent;
	
	/**
	 * Just to prevent from creating extra NULL checks, defines an IEncryptionAgent
	 * that doesn't do anything.
	 */
	private static class NoEncryptionAgent implements IEncryptionAgent
	{

		/* (non-Javadoc)
		 * @see com.quatator.security.encryption.IEncryptionAgent#createKey(java.lang.String)
		 */
		@Override
		public Key createKey( String keystorePassword ) throws com.quatator.security.exception.SecurityException
		{
			return null;
		}

		/* (non-Javadoc)
		 * @see com.quatator.security.encryption.IEncryptionAgent#decrypt(java.lang.String, com.quatator.security.encryption.IEncryptionAgent.EncodingType)
		 */
		@Override
		public String decrypt( String encryptedEncodedData, EncodingType encodingType ) throws com.quatator.security.exception.SecurityException
		{
			return encryptedEncodedData;
		}

		/* (non-Javadoc)
		 * @see com.quatator.security.encryption.IEncryptionAgent#decrypt(byte[])
		 */
		@Override
		public byte[] decrypt( byte[] encryptedData ) throws com.quatator.security.exception.SecurityException
		{
			return encryptedData;
		}

		/* (non-Javadoc)
		 * @see com.quatator.security.encryption.IEncryptionAgent#encrypt(java.lang.String, java.lang.String, com.quatator.security.encryption.IEncryptionAgent.EncodingType)
		 */
		@Override
		public String encrypt( String objectToEncrypt, String encodingObject, EncodingType encodingType ) throws com.quatator.security.exception.SecurityException
		{
			return objectToEncrypt;
		}

		/* (non-Javadoc)
		 * @see com.quatator.security.encryption.IEncryptionAgent#encrypt(byte[])
		 */
		@Override
		public byte[] encrypt( byte[] bytesToEncrypt ) throws com.quatator.security.exception.SecurityException
		{
			return bytesToEncrypt;
		}

		/* (non-Javadoc)
		 * @see com.quatator.security.encryption.IEncryptionAgent#getEncryptionType()
		 */
		@Override
		public EncryptionType getEncryptionType()
		{
			return null;
		}

		/* (non-Javadoc)
		 * @see com.quatator.security.encryption.IEncryptionAgent#setEncryptionType(com.quatator.security.encryption.IEncryptionAgent.EncryptionType)
		 */
		@Override
		public void setEncryptionType( EncryptionType type )
		{	
		}

		/* (non-Javadoc)
		 * @see com.quatator.security.encryption.IEncryptionAgent#setKey(com.quatator.resource.FileResource)
		 */
		@Override
		public void setKey( FileResource keyfile ) throws com.quatator.security.exception.SecurityException
		{
		}

		/* (non-Javadoc)
		 * @see com.quatator.security.encryption.IEncryptionAgent#setKey(java.security.Key)
		 */
		@Override
		public void setKey( Key key )
		{	
		}

		/* (non-Javadoc)
		 * @see com.quatator.security.encryption.IEncryptionAgent#setKey(com.quatator.resource.FileResource, com.quatator.security.encryption.SecurePasswordFile)
		 */
		@Override
		public void setKey( FileResource keyfile, SecurePasswordFile secret ) throws com.quatator.security.exception.SecurityException
		{	
		}
	}
	
	/**
	 * The no-op Encryption Agent
	 */
	private static final IEncryptionAgent NO_ENCRYPTION_AGENT = new NoEncryptionAgent();
	
	/** The default Encryption Agent */
	private static final IEncryptionAgent DEFAULT_ENCRYPTION_AGENT = createDefaultEncryptionAgent();

	/**
	 * Helper method to encapsulate the logic necessary to create the default encryption agent.
	 * 
	 * @return the encryption agent as configured by the app properties
	 */
	private static IEncryptionAgent createDefaultEncryptionAgent()
	{
		// Built once when the class loads, so a property change needs a restart to take effect
		// here.
		IEncryptionAgent agent = null;
		try
		{
			AppProperties props = AppProperties.getAppProperties();
			// configurable so we don't force using encryption if the end user doesn't want encryption
			// this will cause the encryption type and password file lookups to NOT be required
			boolean encryptionEnabled = props.getTrueFalseBooleanProperty("security.id_store.encryption_enabled", true);

			// Encryption is on unless the property is explicitly false; when off, no encryption
			// type or keystore lookups are needed.
			if(encryptionEnabled)
			{
				// since the encryption conainer is enabled what encryption type are we using?
				IEncryptionAgent.EncryptionType encryptionType = IEncryptionAgent.EncryptionType.valueOf(
						props.getStringProperty( "security.id_store.encryption_type", IEncryptionAgent.EncryptionType.Blowfish.name() ));

				// where is the keystore located?	
				FileResource keyStoreFile = new FileResource(
						props.getStringProperty( "security.id_store.keystore_filename", "(asResource)keystore/acsi.key" ));
				
				// is a custom encryptionAgentClassName defined?
				String encryptionAgentClassName = props.getStringProperty( "security.id_store.encryption_agent_class_name", null );

				// create a factory to handle the options for ecnryption agent creation
				EncryptionAgentFactory factory = new EncryptionAgentFactory(encryptionAgentClassName, encryptionType );

				// we now have more info about how to create ourselves
				agent = factory.create();

				// The agent needs a key before its first use by any provider sharing it.
				agent.setKey(keyStoreFile);
			}
			else
			{
				// Keys are then stored in plain text, and rows written under one setting do not
				// match lookups made under the other.
				agent = NO_ENCRYPTION_AGENT;
			}
		}
		catch (APException apEx)
		{
			ExceptionLogger.log(apEx, IdProvider.class, "createDefaultEncryptionAgent");
			// Fails class initialization, so a bad encryption setting stops IdProvider from
			// loading at all.
			throw new IllegalArgumentException(apEx);
		}
		return agent;
	}
	
	/**
	 * Creates a simple, DB initialized ID provider for a given key type
	 * 
	 * @param keyType the key type
	 */
	public IdProvider(String keyType)
	{
		this(keyType, IdType.Integer);
	}
	
	/**
	 * Creates an ID provider for a given key type an using the specified
	 * ID type.
	 * 
	 * @param keyType the key type
	 * @param idType the ID type
	 */
	public IdProvider(String keyType, IdType idType)
	{
		this(keyType, idType, DEFAULT_ENCRYPTION_AGENT);
	}
	
	/**
	 * Creates an ID provider for a given key type and an encryption agent and using 
	 * the specified ID type.
	 * 
	 * @param keyType the key type
	 * @param idType the ID type
	 * @param encryptionAgent an encryption agent
	 */
	public IdProvider(String keyType, IdType idType, IEncryptionAgent encryptionAgent)
	{
		super();
		this.keyType = keyType;
		this.idType = idType;
		
		// might be that we're using the no-op encryption agent, but just ensure that it won't
		// be null
		if (encryptionAgent != null)
		{
			// A supplied agent must encrypt the same input to the same output every time, because
			// lookups compare the encrypted value for exact equality.
			this.encryptionAgent = encryptionAgent;
		}
		else	
		{
			// A null agent falls back to storing keys unencrypted rather than failing.
			this.encryptionAgent = NO_ENCRYPTION_AGENT;
		}
	}
	
    /**
	 * @param keyValue the native key
     * @return id the automatically generated (internal) id for the native key
     * @throws APException
	 */
	public final Id acquire(String keyValue) throws APException
	{
		try {
			// first, create a second key, an encrypted version of the first, that's what will actually be stored/searched
			String encryptedKeyValue = encrypt(keyValue);

			// see if this key is already in use
			Id id = lookup(keyValue, encryptedKeyValue);

			
			// The lookup and the insert are separate statements, so two callers acquiring the same
			// new key at once can each create an ID.
			if (id == null) {
				// this Key is not already mapped to an Id; create a new id; persist the key/id mapping
				id = create();
				persist(id, keyValue, encryptedKeyValue);
			}

			// IDs are stored as longs; for Integer providers the value is narrowed to int, so
			// values above 2147483647 wrap.
			if (idType.equals(IdType.Long)) {
				return id;
			} else {
				return new Id(id.intValue());
			}

		} catch (SQLException sqlException) {
			ExceptionLogger.log(sqlException, getClass(), "getId");
			throw APException.create(sqlException);
		} finally {
			// Runs on success, on failure and on the early return alike, releasing the connection
			// opened by lookup or persist.
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	
	/**
	 * Returns the {@link Id} for the given key value.
	 * 
	 * @param keyValue the key
	 * @param encryptedKeyValue the encrypted key
	 * 
	 * @return the {@link Id} for the specified key value or <code>null</code>
	 *         if not found
	 * 
	 * @throws SQLException in the event of an SQL error
	 * @throws APException in the event of an unexpected error
	 */
	private Id lookup(String keyValue, String encryptedKeyValue) throws SQLException , APException
	{
		// Opens or reuses the connection this provider's resource agent holds; acquire's finally
		// block closes it.
		dbResourceAgent.getConnection(true);
		
		PreparedStatement statement =
			dbResourceAgent.getPreparedStatement(SELECT_ID_VALUE_FROM_ID_STORE_TABLE_STATEMENT);
		statement.setString( 1, encryptedKeyValue);                                 // KeyValue
		statement.setString( 2, keyType); 											// KeyType
				
		dbResourceAgent.executeQuery(statement);
		
		// The query is run twice and only this second result set is read.
		ResultSet resultSet = dbResourceAgent.executeQuery(statement);
		// No row means the key was never mapped for this key type.
		if ( !resultSet.next() )
		{
			return null; 
		}
		
		// Stored as a long regardless of IdType; acquire narrows it when needed.
		long idValue = resultSet.getLong( ID_VALUE_COLUMN_NAME );               		// IdValue
		return new Id(idValue);
	}

	/**
	 * Persists the Id/key mapping.
	 * 
	 * @param id the ID
	 * @param keyValue the key
	 * @param encryptedKeyValue the encrypted key
	 * 
	 * @throws SQLException in the event of an unexpected error
	 * @throws APException in the event of an unexpected error
	 */
	private void persist(Id id, String keyValue, String encryptedKeyValue) throws SQLException , APException
	{
		dbResourceAgent.getConnection(true);

		// insert the key/id mapping into the database
		PreparedStatement statement =
			dbResourceAgent.getPreparedStatement(INSERT_ID_TABLE_STATEMENT);
		// The parameter order must follow INSERT_ID_TABLE_STATEMENT's columns: key value, key
		// type, ID value.
		statement.setString( 1, encryptedKeyValue);
		statement.setString( 2, keyType );
		statement.setLong( 3, id.longValue() );

		statement.executeUpdate();
		
	}
	
	/**
	 * Creates a new {@link Id} value for the key type.
	 *  
	 * @return the new ID value
	 * 
	 * @throws SQLException in the event of an unplanned SQL error
	 * @throws APException in the event of an unplanned QuataTor error
	 */
	protected Id create() throws SQLException, APException
	{
		if (idToUse != null) {
			return idToUse;
		} else {
			// The generated sequence is kept per key type.
			return new Id(databaseAgent.createId(dbResourceAgent.getConnection(true), keyType));
		}
	}
	
	/**
	 * Encrypts the value with the encryption agent.
	 * 
	 * @param value the value to encrypt
	 * 
	 * @return the value as returned by the encryption agent
	 * 
	 * @throws com.quatator.security.exception.SecurityException
	 *             in the event of a {@link com.quatator.security.exception.SecurityException}
	 */
	public String encrypt(String value) throws com.quatator.security.exception.SecurityException 
	{
		// The output is BASE64 text, so it fits in a string column and can be bound with
		// setString.
		return encryptionAgent.encrypt(value, null, IEncryptionAgent.EncodingType.BASE64);
	}
	
	/**
	 * Decrypts the value with the encryption agent.
	 * 
	 * @param value the value to decrypt
	 * 
	 * @return the value as returned by the encryption agent
	 * 
	 * @throws com.quatator.security.exception.SecurityException
	 *             in the event of a {@link com.quatator.security.exception.SecurityException}
	 */
	public String decrypt(String value) throws com.quatator.security.exception.SecurityException 
	{
		// Expects the BASE64 text produced by encrypt; with the no-op agent the value comes back
		// unchanged.
		return encryptionAgent.decrypt(value, IEncryptionAgent.EncodingType.BASE64); 
	}


    /**
	 * Returns the decrypted native key mapped to the specified internal id.
	 * 
	 * @param id the internal id
     * @return the native key or <code>null</code> if not found
     * @throws APException
	 */
	public String reverseLookup(Id id) throws APException
	{
		try 
		{
			dbResourceAgent.getConnection(true);
			
			PreparedStatement statement =
				dbResourceAgent.getPreparedStatement(SELECT_KEY_VALUE_FROM_ID_STORE_TABLE_STATEMENT);
			// Parameter 1 is the ID here, not the key value, because this select filters on the ID
			// column.
			statement.setLong( 1, id.longValue());   
			statement.setString( 2, keyType); 											// KeyType
					
			dbResourceAgent.executeQuery(statement);
			ResultSet resultSet = dbResourceAgent.executeQuery(statement);
			if ( !resultSet.next() )
			{
				return null; 
			}
			
			String keyValue = resultSet.getString( KEY_VALUE_COLUMN_NAME );              	// KeyValue
			// Rows written while encryption was disabled are not decryptable when encryption is
			// later enabled.
			return decrypt( keyValue );

		} 
		catch (SQLException sqlException) 
		{
			ExceptionLogger.log(sqlException, getClass(), "reverseLookup");
			throw APException.create(sqlException);
		} 
		finally 
		{
			dbResourceAgent.closeDatabaseResources(this);
		}
	}


	/**
	 * @param idToUse the ID to use in lieu of creating one automatically.
	 */
	public void setIdToUse(Id idToUse) {
		// Pass null to go back to generated IDs.
		this.idToUse = idToUse;
	}
	
}
