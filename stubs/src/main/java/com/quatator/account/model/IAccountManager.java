// Stand-in for the host platform's com.quatator.account.model.IAccountManager: the account work item manager.
package com.quatator.account.model;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;

import java.util.Set;

public interface IAccountManager extends IWorkItemManager {

    /** Merges the source account into the target, deletes the source; returns the target. */
    IWorkItem mergeAccount(DatabaseResourceAgent dra, Id sourceAccountId, Id targetAccountId,
            ISecurityProfile securityProfile) throws APException;

    /** Re-points the work items from the source account to the target; returns the target. */
    IWorkItem moveWorkItems(DatabaseResourceAgent dra, Id sourceAccountId, Id targetAccountId, Set<Id> items,
            ISecurityProfile securityProfile) throws APException;
}
