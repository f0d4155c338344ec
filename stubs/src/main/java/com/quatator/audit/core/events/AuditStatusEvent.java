// Stand-in for the host platform's com.quatator.audit.core.events.AuditStatusEvent: a work item status change event (a plain holder).
package com.quatator.audit.core.events;

import com.quatator.id.Id;

public class AuditStatusEvent extends BaseAuditEvent {

    private int oldStatus;
    private int status;
    private String lastPageId;

    public AuditStatusEvent(Id workItemId) {
        super("STATUS", workItemId);
    }

    public void setOldStatus(int oldStatus) {
        this.oldStatus = oldStatus;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLastPageId(String lastPageId) {
        this.lastPageId = lastPageId;
    }

    @Override
    public String getDetail() {
        return oldStatus + "->" + status + " " + lastPageId;
    }
}
