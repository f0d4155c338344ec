// Stand-in for the host platform's com.quatator.workitem.impl.WorkItemException: work item failures.
package com.quatator.workitem.impl;

import com.quatator.shared.APException;

/**
 * A failure while handling a work item.
 */
public class WorkItemException extends APException {

    private static final long serialVersionUID = 1L;

    public WorkItemException(String message) {
        super(message);
    }

    public WorkItemException(String message, Throwable cause) {
        super(message, cause);
    }

    public WorkItemException(Throwable cause) {
        super(cause);
    }
}
