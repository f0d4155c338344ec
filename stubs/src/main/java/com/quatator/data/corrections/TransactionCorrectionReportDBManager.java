// Stand-in for the host platform's com.quatator.data.corrections.TransactionCorrectionReportDBManager: stores correction reports.
package com.quatator.data.corrections;

import java.sql.Connection;

/** The platform stores a data collection's correction report for its pages; nothing reads it back here. */
public class TransactionCorrectionReportDBManager {

    public static TransactionCorrectionReportDBManager create() {
        return new TransactionCorrectionReportDBManager();
    }

    public void persist(Connection connection, Object dataCollectionId, TransactionCorrectionReport report) {
    }
}
