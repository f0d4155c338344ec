// Stand-in for the host platform's com.quatator.workitem.model.IWorkItem: a work item (a row of the work_item table).
package com.quatator.workitem.model;

import com.quatator.audit.AuditLink;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;

import java.sql.Timestamp;

/**
 * A work item: its row data, its status and (when loaded) its data collection.
 */
public interface IWorkItem {

    Id getWorkItemId();

    WorkItemType getWorkItemType();

    IWorkItemStatus getWorkItemStatus();

    void setWorkItemStatus(IWorkItemStatus status);

    boolean getCommitFlag();

    void setCommitFlag(boolean commitFlag);

    APDataCollection getDataCollection();

    void setDataCollection(APDataCollection dataCollection);

    /** @return the line of business code */
    String getLOB();

    String getTransactionId();

    String getTransactionType();

    String getEntityName();

    Id getOwner();

    Id getOwnerGroupId();

    Id getUserGroupId();

    Id getLastUpdatedBy();

    Timestamp getLastUpdateTime();

    void setLastUpdateTime(Timestamp lastUpdateTime);

    AuditLink getAuditLink();
}
