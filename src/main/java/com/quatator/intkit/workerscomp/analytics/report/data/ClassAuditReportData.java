package com.quatator.intkit.workerscomp.analytics.report.data;

/**
 * Holds one class code row of a class audit. The payroll totals are kept as preformatted strings,
 * while the two percentages are raw floats.
 */
public class ClassAuditReportData {
    
    private String classCode;
    private String description;
    /**
     * Defaults to false, so a row counts as non-governing unless setGoverning(true) is called.
     */
    private boolean governing = false;
    /**
     * Plain float with no rounding or range check; whatever scale the caller uses (0 to 1 or 0 to
     * 100) is stored unchanged.
     */
    private float percentOfObservations;
    private float percentOfPayroll;
    /**
     * Stored exactly as given, with no numeric parsing, so the formatting is left to the caller.
     */
    private String totalClassPayroll;
    private String percentOfTotalPayroll;

    /**
     * Set Class Code.
     * @param value the value to be set
     */
    public void setClassCode(String value) {
        this.classCode = value;
    }

    /**
     * Get Class Code.
     * @return the classCode
     */
    public String getClassCode() {
        return classCode;
    }

    /**
     * Set Class Description.
     * @param value the value to be set
     */
    public void setDescription(String value) {
        this.description = value;
    }
    /**
     * Get Class Description.
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets whether it is Governing Class.
     * @param value value to be be set
     */
    public void setGoverning(boolean value) {
        this.governing = value;
    }
    /**
     * Returns true if it is Governing Class.
     * @return the governing
     */
    public boolean isGoverning() {
        return governing;
    }
    
    /**
     * Sets the percentage of observation for the class code.
     * @param percent the percent to be set
     */
    public void setPercentOfObservations(float percent) {
        this.percentOfObservations = percent;
    }
    
    /**
     * Get the percentage of observation for the class code.
     * @return the percentOfObservations
     */
    public float getPercentOfObservations() {
        return percentOfObservations;
    }
    
    /**
     * Set the percent of payroll of class of all code.
     * @param percent the percent to be set
     */
    public void setPercentOfPayroll(float percent) {
        this.percentOfPayroll = percent;
    }
    /**
     * Get the percent of payroll of class of all code.
     * @return the percentOfPayroll
     */
    public float getPercentOfPayroll() {
        return percentOfPayroll;
    }

    /**
     * Set total class payroll.
     * @param value the value to set
     */
    public void setTotalClassPayroll(String value) {
        this.totalClassPayroll = value;
    }
    
    /**
     * Get the total class payroll.
     * @return the totalClassPayroll
     */
    public String getTotalClassPayroll() {
        return totalClassPayroll;
    }

    /**
     * Set the percent of total payroll.
     * @param value the value to set
     */
    public void setPercentOfTotalPayroll(String value) {
        this.percentOfTotalPayroll = value;
    }
    
    /**
     * Get the percent of total payroll.
     * @return the percentOfTotalPayroll
     */
    public String getPercentOfTotalPayroll() {
        return percentOfTotalPayroll;
    }

}
