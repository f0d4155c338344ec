// Stand-in for the host platform's com.quatator.workitem.model.IWorkItemStatusManager: looks statuses up by mnemonic.
package com.quatator.workitem.model;

/**
 * Gives the configured work item statuses.
 */
public interface IWorkItemStatusManager {

    /** @return the status with that mnemonic, or null when none is configured */
    IWorkItemStatus get(String mnemonic);
}
