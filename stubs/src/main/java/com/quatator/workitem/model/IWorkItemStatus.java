// Stand-in for the host platform's com.quatator.workitem.model.IWorkItemStatus: a work item status (code and mnemonic).
package com.quatator.workitem.model;

/**
 * A status a work item can be in, e.g. INPROGRESS or SUBMIT.
 */
public interface IWorkItemStatus {

    /** @return the status mnemonic (the platform's spelling) */
    String getMnemomic();

    /** @return the numeric status code */
    Integer getStatusCodeValue();
}
