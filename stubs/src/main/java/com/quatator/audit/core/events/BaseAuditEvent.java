// Stand-in for the host platform's com.quatator.audit.core.events.BaseAuditEvent: one audit event on a work item (a plain holder).
package com.quatator.audit.core.events;

import com.quatator.id.Id;

public class BaseAuditEvent {

    private final String eventType;
    private Id workItemId;
    private String createdBy;
    private String groupName;

    public BaseAuditEvent(String eventType, Id workItemId) {
        this.eventType = eventType;
        this.workItemId = workItemId;
    }

    public String getEventType() {
        return eventType;
    }

    public Id getWorkItemId() {
        return workItemId;
    }

    public void setWorkItemId(Id workItemId) {
        this.workItemId = workItemId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /** The stand-in keeps no group id (audit_event has no column for it). */
    public void setGroupId(Id groupId) {
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** @return the event's detail text kept with it */
    public String getDetail() {
        return null;
    }
}
