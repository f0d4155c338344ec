package com.quatator.intkit.workerscomp.analytics.report.data;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.utils.APDate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Individual state report data: risk and misclassified scores. Entity class
 * that represents each individual state report combined with risk and
 * misclassified data.
 *
 *
 */
public class PAReportData {

    /**
     * Defaults to the time the object was created, so it is never null unless set explicitly.
     */
    private Date reportDate = new Date();
    private RiskScoreReportData riskScoreReportData;
    private MisclassifiedReportData misclassifiedReportData;

    // other
    private String reportId = "";
    /**
     * Setters ignore empty input, so these fields keep their "" default rather than becoming null.
     */
    private String stateCd = "";
    /**
     * Created per instance and has no setter, so callers fill in loss counts on the returned
     * object.
     */
    private PARequestData requestData = new PARequestData();

    private String eMod = "";
    private String errorMessage = "";

    // class audit
    private List<ClassAuditReportData> classAuditReportData = new ArrayList<ClassAuditReportData>();

    /**
     * Returns the PARequestData object.
     * @return PARequestData the PARequestData
     */
    public PARequestData getPARequestData() {
        return requestData;
    }

    /**
     * Set risk report data.
     *
     * @param riskScoreReportData the riskScoreReportData to set
     */
    public void setRiskScoreReportData(RiskScoreReportData riskScoreReportData) {
        this.riskScoreReportData = riskScoreReportData;
    }

    /**
     * Get riskScoreReportData.
     *
     * @return the riskScoreReportData
     */
    public RiskScoreReportData getRiskScoreReportData() {
        return riskScoreReportData;
    }

    /**
     * Set misclassified report data.
     *
     * @param misclassifiedReportData the misclassifiedReportData to set
     */
    public void setMisclassifiedReportData(MisclassifiedReportData misclassifiedReportData) {
        this.misclassifiedReportData = misclassifiedReportData;
    }

    /**
     * Get misclassifiedReportData.
     *
     * @return the misclassifiedReportData
     */
    public MisclassifiedReportData getMisclassifiedReportData() {
        return misclassifiedReportData;
    }

    /**
     * Set classAuditReportData.
     *
     * @param classAuditReportData the classAuditReportData to set
     */
    public void setClassAuditReportData(List<ClassAuditReportData> classAuditReportData) {
        this.classAuditReportData = classAuditReportData;
    }

    /**
     * Get the classAuditReportData.
     *
     * @return the classAuditReportData
     */
    public List<ClassAuditReportData> getClassAuditReportData() {
        return classAuditReportData;
    }
    /**
     * Report ID.
     *
     * @param reportId the reportId to set
     */
    public void setReportId(String reportId) {
        if (!BaseValidator.checkIsEmpty(reportId)) {
            this.reportId = reportId;
        }
    }

    /**
     * Get reportID.
     *
     * @return the reportId
     */
    public String getReportId() {
        return reportId;
    }

    /**
     * Set the state code.
     *
     * @param stateCd the stateCd to set
     */
    public void setStateCd(String stateCd) {
        if (!BaseValidator.checkIsEmpty(stateCd)) {
            this.stateCd = stateCd;
        }
    }

    /**
     * Get state code.
     *
     * @return the stateCd
     */
    public String getStateCd() {
        return stateCd;
    }

    /**
     * Report date.
     *
     * @param reportDate the reportDate to set
     */
    public void setReportDate(Date reportDate) {
        // Copies the Date on the way in and out so the stored date cannot be changed from outside.
        // A null argument throws NullPointerException.
        this.reportDate = (Date) reportDate.clone();
    }

    /**
     * Get reportDate.
     *
     * @return the reportDate
     */
    public Date getReportDate() {
        return (Date) reportDate.clone();
    }
    
    /**
     * Get Localized Report Date.
     * @return the localized report date
     */
    public String getLocalizedReportDate() {
        return new APDate(reportDate).getLocalizedDate();
    }

    /**
     * Convenience method to set the date directly from a string.
     * @param reportDate the report date string to be set
     */
    public void setReportDate(String reportDate) {
        try {
            Date date = PAReport.getDateFormat().parse(reportDate);
            // An unparseable string is ignored and the previous date is kept.
            this.reportDate = date;
        } catch (ParseException e) {
        }
    }
    
    /**
     * Set the eMod value.
     *
     * @param eMod the eMod to set
     */
    public void seteMod(String eMod) {
        if (!BaseValidator.checkIsEmpty(eMod)) {
            this.eMod = eMod;
        }
    }

    /**
     * Get the eMod value.
     *
     * @return the eMod
     */
    public String geteMod() {
        return eMod;
    }
    
    /**
     * Set the error message.
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        // Empty input is ignored, so once an error is set it cannot be cleared through this
        // setter.
        if (!BaseValidator.checkIsEmpty(errorMessage)) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Get the error message.
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get the state code, the risk score and the misclassified score.
     * @return array of state code, risk score and misclassified score
     */
    public String[] getStateAndScores() {
        // The order is fixed at state, risk score, misclassified score, matching the column order
        // in HtmlReportFormatter. Both score objects must be set first, otherwise this throws
        // NullPointerException.
        String score[] = new String[3];
        score[0] = this.getStateCd();
        score[1] = this.getRiskScoreReportData().getScoreValue();
        score[2] = this.getMisclassifiedReportData().getScoreValue();
        return score;
    }
    
}
