// Stand-in for the host platform's com.quatator.workitem.command.Command: one work list action request.
package com.quatator.workitem.command;

import com.quatator.workitem.model.WorkItemType;

import javax.servlet.http.HttpServletRequest;

/**
 * A work list action: the request (with parameter WORKITEMID), the work item type and the page to
 * show next.
 */
public class Command {

    private final HttpServletRequest request;

    private final WorkItemType workItemType;

    private String nextPage;

    public Command(HttpServletRequest request, WorkItemType workItemType) {
        this.request = request;
        this.workItemType = workItemType;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public WorkItemType getWorkItemType() {
        return workItemType;
    }

    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }
}
