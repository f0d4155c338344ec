// Stand-in for the host platform's com.quatator.workitemassistant.WorkItemAssistantSection: a section (comments, file attachments) of a transaction's work item assistant.
package com.quatator.workitemassistant;

public class WorkItemAssistantSection {

    private final String id;
    private final String type;

    public WorkItemAssistantSection(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    /** @return the section type, e.g. "comments" or "fileAttachments" */
    public String getType() {
        return type;
    }
}
