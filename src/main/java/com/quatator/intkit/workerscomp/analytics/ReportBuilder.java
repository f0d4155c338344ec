package com.quatator.intkit.workerscomp.analytics;

import com.quatator.intkit.workerscomp.analytics.report.IReportFormatter;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReport;
import com.quatator.shared.APException;

/**
 * Passes a PAReport to the formatter it was given and exposes the formatter's output.
 */
public class ReportBuilder {
    
    private IReportFormatter formatter ;
    
    /**
     * Setup the formatter for the report.
     * @param formatter The formatter
     */
    public ReportBuilder(IReportFormatter formatter) {
        this.formatter = formatter;
    }
    
    /**
     * Fomat the report with data
     * @param report The report data
     * @throws APException Thrown if report cannot be formatted
     */
    public void build(PAReport report) throws APException{
        this.formatter.format(report);
    }
    
    /**
     * 
     * @return report
     */
    public Object getReport(){
        // Returns whatever the formatter produced; call it after build.
        return this.formatter.getReport();
    }

}
