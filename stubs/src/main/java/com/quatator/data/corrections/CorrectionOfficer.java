// Stand-in for the host platform's com.quatator.data.corrections.CorrectionOfficer: runs a transaction's validation and the
// corrections configured for its results.
package com.quatator.data.corrections;

import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.shared.APException;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;

/**
 * The platform runs the trandef's corrections for each validation result; the stand-in's validation finds
 * no results (see TransactionValidationManager), so it makes no corrections and reports that.
 */
public class CorrectionOfficer {

    private final TransactionDataContainer sourceDataContainer;
    private TransactionCorrectionReport transactionCorrectionReport;

    public CorrectionOfficer(TransactionDataContainer sourceDataContainer, TransactionDataContainer prototypeDataContainer) {
        this.sourceDataContainer = sourceDataContainer;
    }

    /** Validates, then corrects; returns the report after corrections. */
    public TransactionValidationReport runInitialReportAndMakeCorrections(String userId) throws APException {
        TransactionValidationReport initial = new TransactionValidationManager(sourceDataContainer.getDataManager(),
                sourceDataContainer.getDataSource()).create(sourceDataContainer.getTransaction());
        return makeCorrections(initial, userId);
    }

    public TransactionValidationReport makeCorrections(TransactionValidationReport initialReport, String userId) throws APException {
        transactionCorrectionReport = new TransactionCorrectionReport(initialReport);
        return initialReport;
    }

    public TransactionCorrectionReport getTransactionCorrectionReport() {
        return transactionCorrectionReport;
    }
}
