/*
 * Account whose external relationship Id is kept as a property under EXTERNAL_ID, starting at
 * NULL_ID until an external system links it.
 */
package com.quatator.intkit.account;

import com.quatator.account.impl.Account;
import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;

public class IntegrationAccount extends Account {
	public static final String EXTERNAL_ID = "EXTERNAL_ID";

	/**
	 * Default constructor
	 */
	public IntegrationAccount() {
		// The account managers compare this value with NULL_ID to choose an add rather than an
		// update on the external system.
		setExternalId(IExternalRelationshipConstants.NULL_ID);
	}
	
	/**
	 * The external relationship Id.
	 *
	 * @param id Setter.
	 */
	public final void setExternalId(Id id) {
		setPropertyValue(EXTERNAL_ID, id);
	}

	/**
	 * The external relationship Id.
	 *
	 * @return Getter.
	 */
	public final Id getExternalId() {
		return (Id) getPropertyValue(EXTERNAL_ID);
	}
	
	@Override
	public AuditLink getAuditLink(){
		return AuditLink.create(getWorkItemId(), "accountId",
				"account");
	}
}
