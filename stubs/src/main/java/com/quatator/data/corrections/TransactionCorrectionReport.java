// Stand-in for the host platform's com.quatator.data.corrections.TransactionCorrectionReport: the corrections made on a transaction.
package com.quatator.data.corrections;

import com.quatator.trandef.validation.TransactionValidationReport;

import java.util.ArrayList;
import java.util.List;

/** The corrections made, and the validation report after them. */
public class TransactionCorrectionReport {

    private final List<CorrectiveActionAudit> audits = new ArrayList<>();
    private final TransactionValidationReport transactionValidationReport;

    public TransactionCorrectionReport(TransactionValidationReport transactionValidationReport) {
        this.transactionValidationReport = transactionValidationReport;
    }

    public void add(CorrectiveActionAudit audit) {
        audits.add(audit);
    }

    public List<CorrectiveActionAudit> getAudits() {
        return audits;
    }

    public int getNumberOfCorrectionsApplied() {
        int count = 0;
        for (CorrectiveActionAudit audit : audits) {
            count += audit.getCorrectiveActionAppliedFlag() == 1 ? 1 : 0;
        }
        return count;
    }

    public TransactionValidationReport getTransactionValidationReport() {
        return transactionValidationReport;
    }
}
