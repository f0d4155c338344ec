// Stand-in for the host platform's com.quatator.workitem.impl.WorkItemCreateInfo: what a new work item is made from.
package com.quatator.workitem.impl;

import com.quatator.domXML.APDataCollection;
import com.quatator.preconditions.PreConditions;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.workitem.model.IWorkItem;

import java.util.Map;

/**
 * The user, transaction, data and flags a new work item is created with.
 */
public class WorkItemCreateInfo {

    private final ISecurityProfile securityProfile;
    private final Transaction transaction;
    private APDataCollection dataCollection;
    private boolean upload;
    private boolean commitFlag;
    private Map<?, ?> customAttributes;

    public WorkItemCreateInfo(ISecurityProfile securityProfile, Transaction transaction) {
        this.securityProfile = securityProfile;
        this.transaction = transaction;
    }

    public ISecurityProfile getSecurityProfile() {
        return securityProfile;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public APDataCollection getDataCollection() {
        return dataCollection;
    }

    public void setDataCollection(APDataCollection dataCollection) {
        this.dataCollection = dataCollection;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public boolean getCommitFlag() {
        return commitFlag;
    }

    public void setCommitFlag(boolean commitFlag) {
        this.commitFlag = commitFlag;
    }

    /** Taken and not kept: the stand-in creates items without preconditions. */
    public void setPreConditions(PreConditions preConditions) {
    }

    /** @return the work item this one is made from: none here (no caller makes an item from another) */
    public IWorkItem getSourceWorkItem() {
        return null;
    }

    public Map<?, ?> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(Map<?, ?> customAttributes) {
        this.customAttributes = customAttributes;
    }
}
