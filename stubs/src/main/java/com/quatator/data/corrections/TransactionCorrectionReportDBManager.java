// Stand-in for the host platform's com.quatator.data.corrections.TransactionCorrectionReportDBManager: keeps correction reports by data id.
package com.quatator.data.corrections;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the last correction report of each data collection id (in memory) so it can be read back. */
public class TransactionCorrectionReportDBManager {

    private static final Map<String, TransactionCorrectionReport> REPORTS = new ConcurrentHashMap<>();

    public static TransactionCorrectionReportDBManager create() {
        return new TransactionCorrectionReportDBManager();
    }

    public void persist(Connection connection, Object dataCollectionId, TransactionCorrectionReport report) {
        REPORTS.put(String.valueOf(dataCollectionId), report);
    }

    public TransactionCorrectionReport get(Object dataCollectionId) {
        return REPORTS.get(String.valueOf(dataCollectionId));
    }
}
