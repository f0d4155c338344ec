// Stand-in for the host platform's com.quatator.workitem.model.ILOBWorkItem: a line-of-business work item.
package com.quatator.workitem.model;

import com.quatator.id.Id;
import com.quatator.utils.APDate;

import java.math.BigDecimal;

/**
 * A work item for one line of business (a quote or policy).
 */
public interface ILOBWorkItem extends IWorkItem {

    /** The related account id of a work item with no account. */
    Id NULL_ACCOUNT_ID = new Id(-1);

    String getLOB();

    APDate getEffectiveDate();

    Id getRelatedAccountId();

    boolean getUploadFlag();

    void setPremium(BigDecimal premium);

    void setPolicyNumber(String policyNumber);
}
