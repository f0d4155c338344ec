package com.quatator.intkit.core.workitem;

import com.quatator.workitem.model.IWorkItemStatus;

/**
 * Additional work item statuses that are specific to the integration kit.
 */
public interface IntegrationWorkItemStatus extends IWorkItemStatus {

	/**
	 * Mnemonic for the SUBMITTED status.
	 */
	String SUBMIT = "SUBMIT";

	/**
	 * Mnemonic for the WITHDRAW / END status.  Applications may use the WITHDRAW status as a line of business end state.
	 */
	String WITHDRAW = "WITHDRAW";

	/**
	 * Mnemonic for the EXPIRE / END status.  Applications may use the EXPIRE status as a line of business end state.
	 */
	String EXPIRE = "EXPIRE";

	/**
	 * Mnemonic for the NOTTAKEN / END status.  Applications may use the NOTTAKEN status as a line of business end state.
	 */
	String NOTTAKEN = "NOTTAKEN";

}
