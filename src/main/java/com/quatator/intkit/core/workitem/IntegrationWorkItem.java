package com.quatator.intkit.core.workitem;

import com.quatator.id.Id;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.workitem.impl.WorkItem;

/**
 * A concrete implementation of ILOBWorkItem, being worked on by the end user as well as IntegrationWorkItemManager.
 *
 */
public class IntegrationWorkItem extends WorkItem {
	/**
	 * Work item property key for submission number.
	 */
	public static final String EXTERNAL_ID = "EXTERNAL_ID";
	
	/**
	 * Creates an empty IntegrationWorkItem thats safe to use
	 */
	public IntegrationWorkItem() {
		// Starts with NULL_ID instead of null, so getExternalId and the NULL_ID.equals checks in
		// callers work on a new instance.
		setExternalId(IExternalRelationshipConstants.NULL_ID);
	}
	
	/**
	 * Set the external id onto this work item.
	 * @param id external id.
	 */
	public final void setExternalId(Id id) {
		setPropertyValue(EXTERNAL_ID, id);
	}
	
	/**
	 * Retrieve the external id from this work item.
	 * @return external id.
	 */
	public final Id getExternalId() {
		// Returns null only if the property was cleared some other way; setExternalId is the only
		// writer shown.
		return (Id) getPropertyValue(EXTERNAL_ID);
	}
	
	/**
	 * Determine if the work item was marked submitted, based on its current status.
	 * @return true if it has been marked; false otherwise.
	 */
	public boolean isSubmitted() {
		
		// Any end state (withdraw, expire, not taken, decline, bind) counts as submitted, not just
		// SUBMIT.
		boolean isAlreadySubmitted = false;
		
		// check for submitted status 
		String mnemonic = getWorkItemStatus().getMnemomic();
		if (mnemonic.equals(IntegrationWorkItemStatus.SUBMIT) ||
				mnemonic.equals(IntegrationWorkItemStatus.WITHDRAW) ||
				mnemonic.equals(IntegrationWorkItemStatus.EXPIRE) ||
				mnemonic.equals(IntegrationWorkItemStatus.NOTTAKEN) ||
				mnemonic.equals("DECLINE") ||
				mnemonic.equals("BIND")) {
			isAlreadySubmitted = true;
		}
		return  isAlreadySubmitted;
	}
}
