package com.quatator.intkit.core.external;

import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;

/**
 * Constants used for external account relationship management.
 */
public interface IExternalRelationshipConstants {
	
    /**
     * Null Id
     */
    public static final Id  NULL_ID = new Id(-1);
    
    /**
     * ZeroId
     */
    public static final Id  ZERO_ID = new Id(0);
    
	/**
	 * For tracking external account relationship vs WORK_ITEM_RELATIONSHIP
	 */
	public static final char ACCOUNT_RELATIONSHIP_TYPE = 'A';
	
	/**
	 * For tracking work item relationship vs ACCOUNT_RELATIONSHIP
	 */
	public static final char WORK_ITEM_RELATIONSHIP_TYPE = 'W';
    
    /**
     * Id reference: external account ID
     */
    public static final APDataCollection.FieldId EXTERNAL_ACCOUNT_ID_FIELD_ID = APDataCollection.FieldId.acquire("ItemIdInfo.ExternalSystemId");
    
    /**
     * Id reference: external account/workItem locking system ID
     */
    public static final APDataCollection.FieldId EXTERNAL_SYSTEM_LOCKING_ID_FIELD_ID = APDataCollection.FieldId.acquire("ItemIdInfo.ExternalSystemLockingId");	    
}
