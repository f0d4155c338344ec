// Stand-in for the host platform's com.quatator.data.corrections.CorrectiveActionAudit: the record of one field correction.
package com.quatator.data.corrections;

/** Field, old and new value, and whether the correction was applied (flag 1). */
public class CorrectiveActionAudit {

    private final String fieldId;
    private final String oldValue;
    private final String newValue;
    private final int correctiveActionAppliedFlag;

    public CorrectiveActionAudit(String fieldId, String oldValue, String newValue, int correctiveActionAppliedFlag) {
        this.fieldId = fieldId;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.correctiveActionAppliedFlag = correctiveActionAppliedFlag;
    }

    public int getCorrectiveActionAppliedFlag() {
        return correctiveActionAppliedFlag;
    }

    @Override
    public String toString() {
        return fieldId + ": '" + oldValue + "' -> '" + newValue + "'" + (correctiveActionAppliedFlag == 1 ? " (applied)" : "");
    }
}
