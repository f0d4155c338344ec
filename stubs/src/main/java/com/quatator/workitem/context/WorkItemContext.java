// Stand-in for the host platform's com.quatator.workitem.context.WorkItemContext: the work item a request is about.
package com.quatator.workitem.context;

import com.quatator.trandef.Transaction;
import com.quatator.workitem.model.IWorkItem;

/**
 * The work item of the current request with its transaction.
 */
public class WorkItemContext {

    private final IWorkItem workItem;

    private final Transaction transaction;

    public WorkItemContext(IWorkItem workItem, Transaction transaction) {
        this.workItem = workItem;
        this.transaction = transaction;
    }

    public IWorkItem getWorkItem() {
        return workItem;
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
