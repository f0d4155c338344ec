// Stand-in for the host platform's com.quatator.account.impl.AccountDataMergeManager: merges one account's stored data into another's.
package com.quatator.account.impl;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.workitem.impl.WorkItemException;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class AccountDataMergeManager {

    protected final String derivedClassName = getClass().getName();

    private final Id fromAccountId;
    private final Id toAccountId;

    public AccountDataMergeManager(Id fromAccountId, Id toAccountId) {
        this.fromAccountId = fromAccountId;
        this.toAccountId = toAccountId;
    }

    public Id getFromAccountId() {
        return fromAccountId;
    }

    public Id getToAccountId() {
        return toAccountId;
    }

    /** Merges the stored source data into the stored target data and stores it; returns the target data. */
    public abstract APDataCollection merge(ISecurityProfile securityProfile, DatabaseResourceAgent dra)
            throws WorkItemException;

    /** Marks each contact saved when it has a role. */
    protected void executeRosterMetaDataReSetting(APDataCollection apData) throws APException {
        AccountManager.markSavedContacts(apData);
    }

    /** Stores the target's preconditions as the merged data leaves them. */
    protected void updatePrecondition(Connection connection, Id accountId, APDataCollection apData, String loginId)
            throws APException, SQLException {
        PreConditions preConditions = PreConditionsStore.getPreConditions();
        if (preConditions != null) {
            preConditions.updatePersistableState(apData);
            PreConditionsStore.persist(preConditions, connection);
        }
    }
}
