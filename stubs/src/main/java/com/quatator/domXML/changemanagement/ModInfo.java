// Stand-in for the host platform's com.quatator.domXML.changemanagement.ModInfo: one change found between two documents.
package com.quatator.domXML.changemanagement;

import com.quatator.domXML.ElementPathExpression;

public class ModInfo {

    private final int actionCode;
    private final ElementPathExpression path;
    private final String previousValue;
    private final String domainAggregateId;

    public ModInfo(int actionCode, ElementPathExpression path, String previousValue, String domainAggregateId) {
        this.actionCode = actionCode;
        this.path = path;
        this.previousValue = previousValue;
        this.domainAggregateId = domainAggregateId;
    }

    /** @return 1 added, 2 changed, 4 deleted */
    public int getActionCode() {
        return actionCode;
    }

    /** @return the indexed path (every step indexed) of the changed element in the merge view */
    public ElementPathExpression getDomainAggregateElementPathExpression() {
        return path;
    }

    public String getPreviousValue() {
        return previousValue;
    }

    /** @return the changed element's id attribute, or null */
    public String getDomainAggregateId() {
        return domainAggregateId;
    }

    public String getChangeDesc() {
        return null;
    }

    public static String actionDescriptionFromCode(int actionCode) {
        switch (actionCode) {
            case 1:
                return "Add";
            case 2:
                return "Modify";
            case 4:
                return "Delete";
            default:
                return "None";
        }
    }

    @Override
    public String toString() {
        return actionDescriptionFromCode(actionCode) + " " + path;
    }
}
