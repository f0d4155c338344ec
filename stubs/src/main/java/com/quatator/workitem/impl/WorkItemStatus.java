// Stand-in for the host platform's com.quatator.workitem.impl.WorkItemStatus: a row of work_item_status.
package com.quatator.workitem.impl;

import com.quatator.workitem.model.IWorkItemStatus;

/**
 * One configured status.
 */
public class WorkItemStatus implements IWorkItemStatus {

    private final Integer code;

    private final String mnemonic;

    public WorkItemStatus(Integer code, String mnemonic) {
        this.code = code;
        this.mnemonic = mnemonic;
    }

    public String getMnemomic() {
        return mnemonic;
    }

    public Integer getStatusCodeValue() {
        return code;
    }

    @Override
    public String toString() {
        return mnemonic;
    }
}
