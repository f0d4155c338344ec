// Stand-in for the host platform's com.quatator.workitem.model.IWorkItemCreator: creates a new work item.
package com.quatator.workitem.model;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.workitem.impl.WorkItemException;

/**
 * Creates the work item described by a WorkItemCreateInfo.
 */
public interface IWorkItemCreator {

    IWorkItem createWorkItem(DatabaseResourceAgent dra) throws WorkItemException;
}
