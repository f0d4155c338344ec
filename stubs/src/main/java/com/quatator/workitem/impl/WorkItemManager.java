// Stand-in for the host platform's com.quatator.workitem.impl.WorkItemManager: work items kept in the work_item table.
package com.quatator.workitem.impl;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

/**
 * Reads and writes the work items of one type in the work_item table (read also loads the stored data collection). The item class is named by the
 * setting {@code workitem.<TYPE>.item_classname}. Subclasses hook in through the *Relationships methods,
 * which read, persist, delete and softDelete call with an agent on the caller's connection.
 */
public class WorkItemManager implements IWorkItemManager {

    /** The insured's name in a LOB work item's data. */
    private static final String INSURED = "InsuredOrPrincipal.GeneralPartyInfo.NameInfo.";

    private static final String COLUMNS = "work_item_type, transaction_id, transaction_type, lob, status_code, entity_name,"
        + " effective_date, premium, policy_number, related_account_id, owner_id, owner_group_id, user_group_id,"
        + " last_update_by, last_update_time, upload_flag, work_item_id";

    /** Name of the concrete manager, for logs and timers. */
    protected final String derivedClassName = getClass().getName();

    private WorkItemType workItemType = WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE;

    /** Called by WorkItemFactory: the type of work item this manager handles. */
    public void setWorkItemType(WorkItemType workItemType) {
        this.workItemType = workItemType;
    }

    /** @return a new, empty item of the class configured for this manager's type */
    protected WorkItem createWorkItemInstance() throws WorkItemException {
        String className = AppProperties.getAppProperties().getStringProperty(
            "workitem." + workItemType.getName() + ".item_classname", WorkItem.class.getName());
        try {
            WorkItem item = (WorkItem) Class.forName(className).getDeclaredConstructor().newInstance();
            item.setWorkItemType(workItemType);
            return item;
        } catch (ReflectiveOperationException e) {
            throw new WorkItemException("Cannot create work item class " + className, e);
        }
    }

    protected ILOBWorkItem downcast(IWorkItem workItem) {
        return (ILOBWorkItem) workItem;
    }

    public IWorkItem read(Connection connection, Id workItemId, ISecurityProfile securityProfile) throws WorkItemException {
        try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                "SELECT " + COLUMNS + " FROM ${db_table_prefix}work_item WHERE work_item_id=?"))) {
            ps.setInt(1, workItemId.intValue());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new WorkItemException("No work item with id " + workItemId);
                }
                WorkItem item = createWorkItemInstance();
                item.setWorkItemType(WorkItemType.valueOf(rs.getInt(1)));
                item.setTransactionId(rs.getString(2));
                item.setTransactionType(rs.getString(3));
                item.setLOB(rs.getString(4));
                item.setWorkItemStatus(((WorkItemStatusManager) WorkItemFactory.createWorkItemStatusManager()).get(rs.getInt(5)));
                item.setEntityName(rs.getString(6));
                Timestamp effective = rs.getTimestamp(7);
                item.setEffectiveDate(effective == null ? null : new APDate(effective));
                item.setPremium(rs.getBigDecimal(8));
                item.setPolicyNumber(rs.getString(9));
                item.setRelatedAccountId(new Id(rs.getInt(10)));
                item.setOwner(new Id(rs.getInt(11)));
                item.setOwnerGroupId(new Id(rs.getInt(12)));
                item.setUserGroupId(new Id(rs.getInt(13)));
                item.setLastUpdatedBy(new Id(rs.getInt(14)));
                item.setLastUpdateTime(rs.getTimestamp(15));
                item.setUploadFlag(rs.getBoolean(16));
                item.setWorkItemId(new Id(rs.getInt(17)));
                item.setCommitFlag(true);
                item.setDataCollection(new APDOMDBManager(connection).get(workItemId.intValue()));
                loadRelationships(new DatabaseResourceAgent(connection), item);
                return item;
            }
        } catch (SQLException e) {
            throw new WorkItemException("Cannot read work item " + workItemId, e);
        } catch (WorkItemException e) {
            throw e;
        } catch (APException e) {
            throw new WorkItemException(e);
        }
    }

    public IWorkItem persist(Connection connection, IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException {
        if (workItem.getWorkItemStatus() == null) {
            throw new WorkItemException("Work item " + workItem.getWorkItemId() + " has no known status");
        }
        WorkItem item = (WorkItem) workItem;
        try {
            if (item.getWorkItemId() == null || item.getWorkItemId().intValue() < 0) {
                item.setWorkItemId(new Id(new IDCreator(connection).createId("workItemId").intValue()));
            }
            if (securityProfile != null && securityProfile.getSubject() != null) {
                item.setLastUpdatedBy(securityProfile.getSubject().getId());
            }
            item.setLastUpdateTime(new Timestamp(System.currentTimeMillis()));
            try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "MERGE INTO ${db_table_prefix}work_item (" + COLUMNS + ") KEY (work_item_id)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))) {
                ps.setInt(1, item.getWorkItemType().getCode());
                ps.setString(2, item.getTransactionId());
                ps.setString(3, item.getTransactionType());
                ps.setString(4, item.getLOB());
                ps.setInt(5, item.getWorkItemStatus().getStatusCodeValue().intValue());
                ps.setString(6, item.getEntityName());
                ps.setTimestamp(7, item.getEffectiveDate() == null ? null : item.getEffectiveDate().getTimestamp());
                ps.setBigDecimal(8, item.getPremium());
                ps.setString(9, item.getPolicyNumber());
                setId(ps, 10, item.getRelatedAccountId());
                setId(ps, 11, item.getOwner());
                setId(ps, 12, item.getOwnerGroupId());
                setId(ps, 13, item.getUserGroupId());
                setId(ps, 14, item.getLastUpdatedBy());
                ps.setTimestamp(15, item.getLastUpdateTime());
                ps.setBoolean(16, item.getUploadFlag());
                ps.setInt(17, item.getWorkItemId().intValue());
                ps.executeUpdate();
            }
            saveRelationships(new DatabaseResourceAgent(connection), item);
            return item;
        } catch (SQLException e) {
            throw new WorkItemException("Cannot save work item " + workItem.getWorkItemId(), e);
        } catch (WorkItemException e) {
            throw e;
        } catch (APException e) {
            throw new WorkItemException(e);
        }
    }

    private static void setId(PreparedStatement ps, int index, Id id) throws SQLException {
        if (id == null) {
            ps.setNull(index, Types.INTEGER);
        } else {
            ps.setInt(index, id.intValue());
        }
    }

    public void delete(Connection connection, IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException {
        deleteRelationships(new DatabaseResourceAgent(connection), workItem);
        try {
            for (String table : new String[] {"ap_data_collection", "work_item"}) {
                try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                        "DELETE FROM ${db_table_prefix}" + table + " WHERE work_item_id=?"))) {
                    ps.setInt(1, workItem.getWorkItemId().intValue());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new WorkItemException("Cannot delete work item " + workItem.getWorkItemId(), e);
        }
    }

    /** Marks the item INACTIVE and keeps its row. */
    public void softDelete(Connection connection, IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException {
        softDeleteRelationships(new DatabaseResourceAgent(connection), workItem, securityProfile);
        workItem.setWorkItemStatus(WorkItemFactory.createWorkItemStatusManager().get("INACTIVE"));
        persist(connection, workItem, securityProfile);
    }

    /**
     * Creates and stores a new item of this manager's type with its data collection.
     */
    public IWorkItem createWorkItem(Connection connection, APDataCollection apdata, Transaction transaction, Id userId,
            Id userGroupId, Boolean isUpload, Boolean commitFlag, ISecurityProfile securityProfile,
            Map<?, ?> customAttributes) throws WorkItemException {
        WorkItem item = createWorkItemInstance();
        item.setTransactionId(transaction.getId());
        item.setLOB(transaction.getLobCode() == null ? null : transaction.getLobCode().getCode());
        item.setWorkItemStatus(WorkItemFactory.createWorkItemStatusManager().get("INPROGRESS"));
        item.setEffectiveDate(effectiveDate(apdata));
        item.setEntityName(apdata == null ? null : nameOf(apdata, INSURED));
        item.setTransactionType("NEW_BUSINESS"); // a work item a user starts is new business
        item.setOwner(userId);
        item.setLastUpdatedBy(userId);
        item.setOwnerGroupId(userGroupId);
        item.setUserGroupId(userGroupId);
        item.setUploadFlag(Boolean.TRUE.equals(isUpload));
        item.setCommitFlag(Boolean.TRUE.equals(commitFlag));
        item.setDataCollection(apdata);
        persist(connection, item, securityProfile);
        if (apdata != null) {
            apdata.setId(item.getWorkItemId().intValue());
            try {
                new APDOMDBManager(connection).persist(apdata, String.valueOf(userId),
                    workItemType == WorkItemType.ACCOUNT_WORK_ITEM_TYPE ? 5 : 1);
            } catch (WorkItemException e) {
                throw e;
            } catch (APException e) {
                throw new WorkItemException(e);
            }
        }
        return item;
    }

    /** @return the policy's ContractTerm.EffectiveDt (commercial, else personal), or today */
    private static APDate effectiveDate(APDataCollection apdata) {
        String date = apdata == null ? null : apdata.getFieldValue("CommlPolicy.ContractTerm.EffectiveDt",
            apdata.getFieldValue("PersPolicy.ContractTerm.EffectiveDt", null));
        try {
            return date == null ? new APDate() : new APDate(date, 0);
        } catch (java.text.ParseException e) {
            return new APDate();
        }
    }

    /** @return the name under the NameInfo path: the commercial name, else given name and surname, or null */
    protected static String nameOf(APDataCollection apData, String nameInfo) {
        String name = apData.getFieldValue(nameInfo + "CommlName.CommercialName", null);
        if (name == null) {
            String given = apData.getFieldValue(nameInfo + "PersonName.GivenName", null);
            String surname = apData.getFieldValue(nameInfo + "PersonName.Surname", null);
            name = surname == null ? given : (given == null ? surname : given + " " + surname);
        }
        return name;
    }

    /** Saves what belongs to the item besides its row; nothing here. */
    protected void saveRelationships(DatabaseResourceAgent dra, IWorkItem workItem) throws WorkItemException {
    }

    /** Loads what belongs to the item besides its row; nothing here. */
    protected void loadRelationships(DatabaseResourceAgent dra, IWorkItem workItem) throws WorkItemException {
    }

    /** Deletes what belongs to the item besides its row; nothing here. */
    protected void deleteRelationships(DatabaseResourceAgent dra, IWorkItem workItem) throws WorkItemException {
    }

    /** Soft-deletes what belongs to the item besides its row; nothing here. */
    protected void softDeleteRelationships(DatabaseResourceAgent dra, IWorkItem workItem, ISecurityProfile securityProfile)
            throws WorkItemException {
    }
}
