// Stand-in for the host platform's com.quatator.workitem.context.WorkItemContext: the work item a request is about.
package com.quatator.workitem.context;

import com.quatator.workitem.model.IWorkItem;

/**
 * The work item of the current request.
 */
public class WorkItemContext {

    private final IWorkItem workItem;

    public WorkItemContext(IWorkItem workItem) {
        this.workItem = workItem;
    }

    public IWorkItem getWorkItem() {
        return workItem;
    }
}
