// Stand-in for the host platform's com.quatator.account.impl.Account: an account work item (a work_item row of type ACCOUNT).
package com.quatator.account.impl;

import com.quatator.account.model.IAccount;
import com.quatator.workitem.impl.WorkItem;
import com.quatator.workitem.model.WorkItemType;

public class Account extends WorkItem implements IAccount {

    public Account() {
        setWorkItemType(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
    }

    /** @return the account number the portal shows: "A" and the work item id */
    public String getAccountNumber() {
        return "A" + getWorkItemId();
    }

    public String getOtherName() {
        return null;
    }
}
