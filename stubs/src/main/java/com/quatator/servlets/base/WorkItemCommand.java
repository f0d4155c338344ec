// Stand-in for the host platform's com.quatator.servlets.base.WorkItemCommand: opens a work item from the work list.
package com.quatator.servlets.base;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.shared.APException;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;

/**
 * Launches a work item: reads it, builds the URL that opens it and lets a subclass adjust it
 * through {@link #customLaunchWorkItem}.
 */
public class WorkItemCommand extends APCommand {

    /**
     * Reads the work item and returns the URL that opens it.
     */
    public String launchWorkItem(Id workItemId, WorkItemType type, String workItemOpenMode) throws APException {
        IWorkItem workItem;
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            workItem = WorkItemFactory.createWorkItemManager(type).read(dra.getConnection(true), workItemId, getSecurityProfile());
        } catch (java.sql.SQLException e) {
            throw new APException(e);
        } finally {
            dra.closeDatabaseResources(this);
        }
        StringBuilder url = new StringBuilder("DisplayWorkInProgress?action=" + workItemOpenMode + "&WORKITEMID=" + workItemId
            + "&TRANSACTION_NAME=" + workItem.getTransactionId());
        return customLaunchWorkItem(workItem, workItemOpenMode, url).toString();
    }

    /** Hook: adjusts the launch URL; unchanged here. */
    protected StringBuilder customLaunchWorkItem(IWorkItem workItem, String workItemOpenMode, StringBuilder launchURL)
            throws APException {
        return launchURL;
    }
}
