// Stand-in for the host platform's com.quatator.trandef.validation.ValidationResults: the findings of one validator on one data container.
package com.quatator.trandef.validation;

import com.quatator.data.DataEntityIdentity;
import com.quatator.data.containers.DataContainer;
import com.quatator.trandef.provider.CompoundKey;

import java.util.ArrayList;
import java.util.List;

/** Findings about one data container. */
public class ValidationResults {

    private final DataContainer dataContainer;
    private final List<ValidationResult> results = new ArrayList<>();

    public ValidationResults(Object validator, DataContainer dataContainer) {
        this.dataContainer = dataContainer;
    }

    /** Adds a finding about a field (category 1 error, 2 warning); the last argument is the rule id. */
    public void addResult(CompoundKey fieldKey, int category, String text, String ruleId) {
        results.add(new ValidationResult(new DataEntityIdentity(fieldKey, null), category, text, ruleId));
    }

    public List<ValidationResult> getResults() {
        return results;
    }

    /** @return true if a finding is an error (category 1) */
    public boolean hasErrors() {
        for (ValidationResult result : results) {
            if (result.getValidationCategory() == 1) {
                return true;
            }
        }
        return false;
    }

    public DataContainer getDataContainer() {
        return dataContainer;
    }
}
