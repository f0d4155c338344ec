// Stand-in for the host platform's com.quatator.trandef.validation.ValidationResult: one validation finding on a field.
package com.quatator.trandef.validation;

import com.quatator.data.DataEntityIdentity;

/** A finding: the field, its category (1 error, 2 warning), its text and the rule id. */
public class ValidationResult {

    private final DataEntityIdentity entityId;
    private final int validationCategory;
    private final String validationMessageText;
    private final String ruleId;

    public ValidationResult(DataEntityIdentity entityId, int validationCategory, String validationMessageText, String ruleId) {
        this.entityId = entityId;
        this.validationCategory = validationCategory;
        this.validationMessageText = validationMessageText;
        this.ruleId = ruleId;
    }

    public DataEntityIdentity getEntityId() {
        return entityId;
    }

    public int getValidationCategory() {
        return validationCategory;
    }

    public String getValidationMessageText() {
        return validationMessageText;
    }

    public String getRuleId() {
        return ruleId;
    }
}
