// Stand-in for the host platform's com.quatator.trandef.validation.TransactionValidationReport: all findings on a transaction's data.
package com.quatator.trandef.validation;

import com.quatator.data.containers.TransactionDataContainer;

import java.util.ArrayList;
import java.util.List;

/** The findings of every validator; clean when no (filtered) finding is left. */
public class TransactionValidationReport {

    private final TransactionDataContainer sourceDataContainer;
    private final List<ValidationResults> results = new ArrayList<>();
    private IValidationResultFilter validationResultFilter;

    public TransactionValidationReport(TransactionDataContainer sourceDataContainer) {
        this.sourceDataContainer = sourceDataContainer;
    }

    public TransactionDataContainer getSourceDataContainer() {
        return sourceDataContainer;
    }

    public void addResults(ValidationResults validationResults) {
        results.add(validationResults);
    }

    public ValidationResults[] getResults() {
        return results.toArray(new ValidationResults[0]);
    }

    public void setValidationResultFilter(IValidationResultFilter filter) {
        this.validationResultFilter = filter;
    }

    /** Every finding that passes the filter (the argument is the platform's "include warnings" switch: warnings are category 2). */
    public List<ValidationResult> getEntireDetailValidationResultSet(boolean includeWarnings) {
        List<ValidationResult> all = new ArrayList<>();
        for (ValidationResults validationResults : results) {
            for (ValidationResult result : validationResults.getResults()) {
                if ((includeWarnings || result.getValidationCategory() != 2)
                        && (validationResultFilter == null || validationResultFilter.accept(result))) {
                    all.add(result);
                }
            }
        }
        return all;
    }

    /** @return the text of every finding that passes the filter, warnings included */
    public String[] getAllValidationTextMessages() {
        List<String> texts = new ArrayList<>();
        for (ValidationResult result : getEntireDetailValidationResultSet(true)) {
            texts.add(result.getValidationMessageText());
        }
        return texts.toArray(new String[0]);
    }

    public boolean isClean() {
        return getEntireDetailValidationResultSet(false).isEmpty();
    }
}
