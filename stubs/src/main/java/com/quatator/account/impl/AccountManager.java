// Stand-in for the host platform's com.quatator.account.impl.AccountManager: account work items (work_item rows of type
// ACCOUNT) with move (the project's managers merge on their own); work items point at their account through
// work_item.related_account_id.
package com.quatator.account.impl;

import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountManager;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItem;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.impl.WorkItemManager;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

public abstract class AccountManager extends WorkItemManager implements IAccountManager {

    private static final String HOLDER = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo.";

    public AccountManager() {
        setWorkItemType(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
    }

    @Override
    protected IAccount downcast(IWorkItem workItem) {
        return (IAccount) workItem;
    }

    /** Re-shreds the data collection into the account: the account keeps it and takes the holder's name. */
    protected void transfer(APDataCollection apData, Transaction transaction, IWorkItem account,
            ISecurityProfile securityProfile) throws WorkItemException {
        account.setDataCollection(apData);
        String name = nameOf(apData, HOLDER);
        if (name != null && account instanceof WorkItem) {
            ((WorkItem) account).setEntityName(name);
        }
    }

    /** Marks each contact saved when it has a role. */
    public void updateAccountContactMetaDataSetting(APDataCollection apData) throws APException {
        markSavedContacts(apData);
    }

    static void markSavedContacts(APDataCollection apData) throws APException {
        int count = apData.getCount("MiscParty");
        for (int i = 0; i < count; i++) {
            apData.setAttributeText("MiscParty", new int[] {i}, "saved",
                    String.valueOf(apData.exists("MiscParty[" + i + "].MiscPartyInfo")));
        }
    }

    public IWorkItem moveWorkItems(DatabaseResourceAgent dra, Id sourceAccountId, Id targetAccountId, Set<Id> items,
            ISecurityProfile securityProfile) throws APException {
        Connection connection = connection(dra);
        try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                "UPDATE ${db_table_prefix}work_item SET related_account_id=? WHERE work_item_id=?"))) {
            for (Id item : items) {
                ps.setInt(1, targetAccountId.intValue());
                ps.setInt(2, item.intValue());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new APException(e);
        }
        IWorkItem target = read(connection, targetAccountId, securityProfile);
        target.setDataCollection(new APDOMDBManager(connection).get(targetAccountId.intValue()));
        return target;
    }

    /** Marks the account INACTIVE (its row only; the save hooks do not run again). */
    @Override
    public void softDelete(Connection connection, IWorkItem workItem, ISecurityProfile securityProfile)
            throws WorkItemException {
        softDeleteRelationships(new DatabaseResourceAgent(connection), workItem, securityProfile);
        workItem.setWorkItemStatus(WorkItemFactory.createWorkItemStatusManager().get("INACTIVE"));
        try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                "UPDATE ${db_table_prefix}work_item SET status_code=? WHERE work_item_id=?"))) {
            ps.setInt(1, workItem.getWorkItemStatus().getStatusCodeValue().intValue());
            ps.setInt(2, workItem.getWorkItemId().intValue());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new WorkItemException(e);
        }
    }

    private static Connection connection(DatabaseResourceAgent dra) throws APException {
        try {
            return dra.getConnection(false);
        } catch (SQLException e) {
            throw new APException(e);
        }
    }
}
