// Stand-in for the host platform's com.quatator.account.model.IAccount: an account work item.
package com.quatator.account.model;

import com.quatator.workitem.model.ILOBWorkItem;

public interface IAccount extends ILOBWorkItem {

    /** The kinds of account holder; the names are the policy system's NameTypeCd values. */
    enum AccountType {
        Person, Company
    }

    String getAccountNumber();

    String getOtherName();
}
