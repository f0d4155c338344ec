// Stand-in for the host platform's com.quatator.workitem.model.WorkItemType: the kinds of work item.
package com.quatator.workitem.model;

/**
 * A kind of work item: a line-of-business item or an account.
 */
public final class WorkItemType {

    public static final WorkItemType REGULAR_LOB_WORK_ITEM_TYPE = new WorkItemType(1, "REGULAR_LOB");

    public static final WorkItemType ACCOUNT_WORK_ITEM_TYPE = new WorkItemType(2, "ACCOUNT");

    private final int code;

    private final String name;

    private WorkItemType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /** @return the code stored in the work item table */
    public int getCode() {
        return code;
    }

    /** @return the type with that stored code */
    public static WorkItemType valueOf(int code) {
        return code == ACCOUNT_WORK_ITEM_TYPE.code ? ACCOUNT_WORK_ITEM_TYPE : REGULAR_LOB_WORK_ITEM_TYPE;
    }

    /** @return the name used in settings, e.g. REGULAR_LOB */
    public String getName() {
        return name;
    }
}
