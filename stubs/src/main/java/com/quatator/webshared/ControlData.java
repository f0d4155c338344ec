// Stand-in for the host platform's com.quatator.webshared.ControlData: the request's control values (ids, names, the work item).
package com.quatator.webshared;

import com.quatator.trandef.Transaction;
import com.quatator.workitem.model.IWorkItem;

import java.util.HashMap;

/** Control values by name (DEFAULT_DATA_COLLECTION, WORKITEMID, TRANSACTION_NAME, DATAMANAGER, ...), the work item and the transaction. */
public class ControlData extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private transient IWorkItem workItem;
    private transient Transaction transaction;

    public IWorkItem getWorkItem() {
        return workItem;
    }

    public void setWorkItem(IWorkItem workItem) {
        this.workItem = workItem;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }
}
