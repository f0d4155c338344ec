// Stand-in for the host platform's audit event factory (returned by AuditManager.getAuditEventFactory()).
package com.quatator.audit.core.events;

import com.quatator.id.Id;

public class AuditEventFactory {

    /** @return a STATUS event for type "STATUS", a plain event otherwise */
    public BaseAuditEvent createEvent(String eventType, Object source, Id workItemId) {
        return "STATUS".equals(eventType) ? new AuditStatusEvent(workItemId) : new BaseAuditEvent(eventType, workItemId);
    }
}
