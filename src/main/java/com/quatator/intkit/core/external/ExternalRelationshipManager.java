/*
 * Stores and looks up pairs of internal and external ids in the external_relation table, with each
 * row scoped by a one-character relationship type fixed per instance. The four SQL statements are
 * built once when the class loads. getRelatedId runs whichever select matches the kind of id
 * given, and addOrDeleteRelationship runs the insert or the delete. addExternalRelationship looks
 * up first and inserts only when no row exists. Each call takes a connection, closes its resources
 * in a finally block and reports database errors as WorkItemException.
 */
package com.quatator.intkit.core.external;

import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.shared.APException;
import com.quatator.workitem.impl.WorkItemException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExternalRelationshipManager extends BaseDBProvider {

	private static final String TABLENAME = "external_relation";
	private static final String RELATION_TYPE = "relation_type";
	private static final String INTERNAL_ID  = "internal_id";
	private static final String EXTERNAL_ID = "external_id";
	
	/**
	 * Key arrays list the WHERE columns of each select or delete, and the parameters set later
	 * follow this order: relation type first, then the id.
	 */
	private static final String []INTERNAL_KEY_FIELDS = {RELATION_TYPE, INTERNAL_ID};
	private static final String []EXTERNAL_KEY_FIELDS = {RELATION_TYPE, EXTERNAL_ID};
	private static final String []INTERNAL_KEY_NON_KEY_COLUMN_NAME_LIST = {EXTERNAL_ID};
	private static final String []EXTERNAL_KEY_NON_KEY_COLUMN_NAME_LIST = {INTERNAL_ID};
	private static final String []NON_KEY_COLUMN_NAME_LIST =  {RELATION_TYPE, INTERNAL_ID, EXTERNAL_ID};
	
	private final String relationshipType;

	/**
	 * Insert columns are relation_type, internal_id and external_id, matching parameters 1, 2 and
	 * 3 in addOrDeleteRelationship.
	 */
	private final static String ADD_EXTERNAL_RELATIONSHIP_SQL = 
		databaseAgent.normalizeSQLStatement(buildInsertStatementExt(TABLENAME, null, NON_KEY_COLUMN_NAME_LIST));

	private final static String DELETE_EXTERNAL_RELATIONSHIP_SQL =
		databaseAgent.normalizeSQLStatement(buildDeleteStatement(TABLENAME, INTERNAL_KEY_FIELDS));

	private final static String SELECT_INTERNAL_SQL = 
		databaseAgent.normalizeSQLStatement(buildSelectStatementExt(TABLENAME, INTERNAL_KEY_FIELDS, INTERNAL_KEY_NON_KEY_COLUMN_NAME_LIST));

	private final static String SELECT_EXTERNAL_SQL = 
		databaseAgent.normalizeSQLStatement(buildSelectStatementExt(TABLENAME, EXTERNAL_KEY_FIELDS, EXTERNAL_KEY_NON_KEY_COLUMN_NAME_LIST));

	
	public ExternalRelationshipManager(char relationshipType) {
	
		this.relationshipType = convertRelationshipTypeToString(relationshipType);
	}
	
	public ExternalRelationshipManager(char relationshipType, DatabaseResourceAgent dbResourceAgent) {
		
		super(dbResourceAgent);		
		this.relationshipType = convertRelationshipTypeToString(relationshipType);
	}

	/**
	 * Turns the type char into a one-character string, e.g. 'A' becomes "A", because the column is
	 * bound with setString.
	 */
	private static String convertRelationshipTypeToString(char relationshipType) {
		
		StringBuilder sb = new StringBuilder(1);
		sb.append(relationshipType);
		return sb.toString();
	}
	
	/**
	 * Looks up the external id related to the given internal id.
	 * @return the related id, or NULL_ID if there is none
	 */
	public Id getRelatedExternalId(Id internalId) throws WorkItemException {				
		return getRelatedId(internalId, false);
	}

	public Id getRelatedInternalId(Id externalId) throws WorkItemException {
		return getRelatedId(externalId, false);
	}
	
	/**
	 * A string based id is treated as external and an internal id is returned; otherwise the external id is returned.
	 */
	private Id getRelatedId(Id id, boolean autoCommitFlag) throws WorkItemException {
		
		try{
			dbResourceAgent.getConnection(autoCommitFlag);
			PreparedStatement pStmt;
			
			boolean externalIdRequested = true;
			
			// String-based ids are matched on external_id and yield internal_id, while numeric ids
			// go the other way. The kind of id passed, not the public method called, picks the
			// direction.
			if(id.isStringBased()) {
				pStmt = dbResourceAgent.getPreparedStatement(SELECT_EXTERNAL_SQL);
				pStmt.setString(1, relationshipType);			
				pStmt.setString(2, id.toString());						
				externalIdRequested = false;
			}
			else {
				pStmt = dbResourceAgent.getPreparedStatement(SELECT_INTERNAL_SQL);
				pStmt.setString(1, relationshipType);			
				pStmt.setInt(2, id.intValue());						
			}
			ResultSet resultSet = dbResourceAgent.executeQuery(pStmt);
			// Only the first matching row is read; when there is no row, the NULL_ID constant is
			// returned instead of null.
			if(resultSet.next()) {
				if(externalIdRequested) {
					return new Id(resultSet.getString(EXTERNAL_ID));
				}
				else {
					return new Id(resultSet.getInt(INTERNAL_ID));
				}
			}
			return IExternalRelationshipConstants.NULL_ID;
			
		}catch(APException apException){
			throw new WorkItemException(apException);
		}catch(SQLException sqlException){
			throw new WorkItemException(sqlException);
		}finally{
			// Runs on every exit, including the returns above, so resources are released after
			// each lookup.
			dbResourceAgent.closeDatabaseResources(this);
		}		
	}
	
	private void addOrDeleteRelationship(Id internalId, Id externalId, String sql) throws WorkItemException {
		
		try{
			dbResourceAgent.getConnection(false);
			PreparedStatement pStmt = dbResourceAgent.getPreparedStatement(sql);
			pStmt.setString(1, relationshipType);
			pStmt.setInt(2, internalId.intValue());
			// Delete binds only the relation type and internal id, its two key fields; insert also
			// binds the external id as a string.
			if(externalId != null) {
				pStmt.setString(3, externalId.toString());				
			}
			pStmt.executeUpdate();
		}catch(APException apException){
			throw new WorkItemException(apException);
		}catch(SQLException sqlException){
			throw new WorkItemException(sqlException);
		}finally{
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
		
	public void addExternalRelationship(Id internalId, Id externalId) throws WorkItemException {
		
		// An existing mapping for the internal id is kept, so a second call with a different
		// external id changes nothing.
		Id existingExternalId = getRelatedId(internalId, false);
		if(existingExternalId.equals(IExternalRelationshipConstants.NULL_ID)) {
			addOrDeleteRelationship(internalId, externalId, ADD_EXTERNAL_RELATIONSHIP_SQL);
		}
	}
	
	public void deleteExternalRelationship(Id internalId) throws WorkItemException {
		addOrDeleteRelationship(internalId, null, DELETE_EXTERNAL_RELATIONSHIP_SQL);
	}
	
}
