// Stand-in for the host platform's com.quatator.trandef.workitemassistant.WorkItemAssistantProvider: the work item assistant sections a transaction defines.
package com.quatator.trandef.workitemassistant;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.workitemassistant.WorkItemAssistantSection;

import java.util.List;

/**
 * The sections of a transaction's work item assistant (from its definition). Section rights are the
 * platform's own: every user is authorized for every section here.
 */
public class WorkItemAssistantProvider {

    private final List<WorkItemAssistantSection> sections;

    public WorkItemAssistantProvider(List<WorkItemAssistantSection> sections) {
        this.sections = sections;
    }

    public List<WorkItemAssistantSection> getSections() {
        return sections;
    }

    /** @return the sections the user may see */
    public List<WorkItemAssistantSection> getAuthorizedSections(ISecurityProfile profile) {
        return sections;
    }
}
