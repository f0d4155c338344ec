// Stand-in for the host platform's com.quatator.workitem.command.BaseCommandImpl: base of work list actions.
package com.quatator.workitem.command;

import com.quatator.shared.APException;
import com.quatator.workitem.model.WorkItemType;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of a work list action; {@link #initialize} takes the work item id, request and type from the command.
 */
public abstract class BaseCommandImpl {

    protected String wiId;

    protected HttpServletRequest request;

    protected WorkItemType workItemType;

    public abstract Command execute(Command command) throws APException;

    protected void initialize(Command command) {
        this.request = command.getRequest();
        this.wiId = request.getParameter("WORKITEMID");
        this.workItemType = command.getWorkItemType();
    }
}
