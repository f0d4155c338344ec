// Stand-in for the host platform's com.quatator.trandef.validation.TransactionBasedValidationResultFilter: counts only the
// findings whose rules the filter transaction also has.
package com.quatator.trandef.validation;

import com.quatator.trandef.Transaction;

/** Keeps findings on pages that the filter transaction has too. */
public class TransactionBasedValidationResultFilter implements IValidationResultFilter {

    private final Transaction filterTransaction;

    public TransactionBasedValidationResultFilter(Transaction filterTransaction, Transaction actualTransaction) {
        this.filterTransaction = filterTransaction;
    }

    @Override
    public boolean accept(ValidationResult result) {
        if (result.getEntityId() == null || result.getEntityId().getEntityKey() == null) {
            return true;
        }
        return filterTransaction.getAllPageIds().contains(result.getEntityId().getEntityKey().getPageId());
    }
}
