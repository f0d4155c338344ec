// Stand-in for the host platform's com.quatator.workitem.impl.WorkItem: a work item row held in memory.
package com.quatator.workitem.impl;

import com.quatator.audit.AuditLink;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.utils.APDate;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.WorkItemType;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * The fields of one work_item row, named properties that subclasses add, and the data collection.
 */
public class WorkItem implements ILOBWorkItem {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    private Id workItemId = new Id(-1);
    private WorkItemType workItemType = WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE;
    private IWorkItemStatus workItemStatus;
    private boolean commitFlag;
    private boolean uploadFlag;
    private APDataCollection dataCollection;
    private String transactionId;
    private String transactionType;
    private String entityName;
    private String lob;
    private APDate effectiveDate;
    private BigDecimal premium;
    private String policyNumber;
    private Id relatedAccountId = NULL_ACCOUNT_ID;
    private Id owner;
    private Id ownerGroupId;
    private Id userGroupId;
    private Id lastUpdatedBy;
    private Timestamp lastUpdateTime;

    public WorkItem() {
    }

    public void setPropertyValue(String name, Object value) {
        properties.put(name, value);
    }

    public Object getPropertyValue(String name) {
        return properties.get(name);
    }

    public Id getWorkItemId() {
        return workItemId;
    }

    public void setWorkItemId(Id workItemId) {
        this.workItemId = workItemId;
    }

    public WorkItemType getWorkItemType() {
        return workItemType;
    }

    public void setWorkItemType(WorkItemType workItemType) {
        this.workItemType = workItemType;
    }

    public IWorkItemStatus getWorkItemStatus() {
        return workItemStatus;
    }

    public void setWorkItemStatus(IWorkItemStatus workItemStatus) {
        this.workItemStatus = workItemStatus;
    }

    public boolean getCommitFlag() {
        return commitFlag;
    }

    public void setCommitFlag(boolean commitFlag) {
        this.commitFlag = commitFlag;
    }

    public boolean getUploadFlag() {
        return uploadFlag;
    }

    public void setUploadFlag(boolean uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    public APDataCollection getDataCollection() {
        return dataCollection;
    }

    public void setDataCollection(APDataCollection dataCollection) {
        this.dataCollection = dataCollection;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getLOB() {
        return lob;
    }

    public void setLOB(String lob) {
        this.lob = lob;
    }

    public APDate getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(APDate effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public BigDecimal getPremium() {
        return premium;
    }

    public void setPremium(BigDecimal premium) {
        this.premium = premium;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public Id getRelatedAccountId() {
        return relatedAccountId;
    }

    public void setRelatedAccountId(Id relatedAccountId) {
        this.relatedAccountId = relatedAccountId;
    }

    public Id getOwner() {
        return owner;
    }

    public void setOwner(Id owner) {
        this.owner = owner;
    }

    public Id getOwnerGroupId() {
        return ownerGroupId;
    }

    public void setOwnerGroupId(Id ownerGroupId) {
        this.ownerGroupId = ownerGroupId;
    }

    public Id getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Id userGroupId) {
        this.userGroupId = userGroupId;
    }

    public Id getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(Id lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Timestamp getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Timestamp lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public AuditLink getAuditLink() {
        return AuditLink.create(workItemId, "workItemId", "workitem");
    }
}
