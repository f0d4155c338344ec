package com.quatator.intkit.workerscomp.analytics.report;

import com.quatator.intkit.workerscomp.analytics.report.data.PAReport;
import com.quatator.shared.APException;

/**
 * Turns a PAReport into some output form; format is called first and getReport then returns the
 * result, whose type depends on the implementation.
 */
public interface IReportFormatter {
    
    /**
     * Format the input report data.
     * @param reportData the report to format
     * @throws APException 
     */
    void format(PAReport reportData) throws APException;
    
    /**
     * get the formatted report
     * @return the object
     */
    Object getReport();
    
}
