package com.quatator.intkit.workerscomp.analytics.report.data;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.utils.APDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Entity class that represents whole logical report for single request.
 * Possibly with multiple state data inside.
 *
 */
public class PAReport {

    // main information
    private String policyNumber;
    /**
     * Stays null until a date is set. Until then getEffectiveDate throws NullPointerException and
     * getLocalizedEffectiveDate gives an empty string.
     */
    private Date effectiveDate = null;
    private String insuredName;
    private String dunsNumber;
    private String insuredAddress;
    private String phoneNumber;
    /**
     * A new report defaults to the "New" policy type.
     */
    private String policyType = "New";

    // details
    private List<PAReportData> reportDataList;

    /**
     * Set the policy number.
     *
     * @param policyNumber the policyNumber to set
     */
    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    /**
     * Get the policy number.
     *
     * @return the policyNumber
     */
    public String getPolicyNumber() {
        return policyNumber;
    }

    /**
     * Sets the effective date.
     *
     * @param effectiveDate the effectiveDate to set
     */
    public void setEffectiveDate(Date effectiveDate) {
        // Copying the Date keeps callers from changing the stored value afterwards. A null
        // argument throws NullPointerException.
        this.effectiveDate = (Date) effectiveDate.clone();
    }

    /**
     * Gets the effective date.
     *
     * @return the effectiveDate
     */
    public Date getEffectiveDate() {
        // Hands back a copy so the internal date cannot be changed by the caller.
        return (Date) effectiveDate.clone();
    }
    
    /**
     * Get Localized version of effective date.
     * @return the localized effective date
     */
    public String getLocalizedEffectiveDate() {
        return new APDate(effectiveDate).getLocalizedDate();
    }

    /**
     * Set the date - converts the input string into Date.
     * @param effectiveDate the effective date string in the format yyyy-MM-dd
     */
    public void setPolicyEffectiveDate(String effectiveDate) {
        try {
            // Parsing is lenient by default, so an out-of-range value like "2020-13-01" rolls over
            // into the next year rather than failing.
            Date date = getDateFormat().parse(effectiveDate);
            // If parsing fails, the earlier value, possibly null, is kept silently.
            this.effectiveDate = date;
        } catch (ParseException e) {
        }
    }
    
    /**
     * Get the String Date representation of the input DateTime.
     *
     * @param date the DateTime value.
     * @return String representation of the input DateTime value.
     */
    public static String getStringDate(Date date) {
        return getDateFormat().format(date);
    }
    
    /**
     * Get the DateFormat object that is used throughout in application.
     * @return DateFormat DateFormat for the format yyyy-MM-dd
     */
    public static DateFormat getDateFormat() {
       // A new instance on every call, because SimpleDateFormat is not thread-safe and must not be
       // shared.
       return new SimpleDateFormat("yyyy-MM-dd"); 
    }
    
    /**
     * Sets the report data list.
     *
     * @param reportDataList the reportDataList to set
     */
    public void setReportDataList(List<PAReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    /**
     * Gets the reportDataList.
     *
     * @return the reportDataList
     */
    public List<PAReportData> getReportDataList() {
        return reportDataList;
    }

    /**
     * Adds a state's report data.
     *
     * @param reportData the PAReportData to add
     */
    public void addPAReportData(PAReportData reportData) {
        // Created lazily, so getReportDataList returns null until a state has been added or the
        // list has been set.
        if (null == reportDataList) {
            reportDataList = new ArrayList<PAReportData>();
        }
        reportDataList.add(reportData);
    }
    
    /**
     * Sets the insured's name.
     *
     * @param insuredName the insuredName to set
     */
    public void setInsuredName(String insuredName) {
        this.insuredName = insuredName;
    }

    /**
     * Gets the insured's name.
     *
     * @return the insuredName
     */
    public String getInsuredName() {
        return insuredName;
    }

    /**
     * Sets the DUNS number.
     *
     * @param dunsNumber the dunsNumber to set
     */
    public void setDunsNumber(String dunsNumber) {
        this.dunsNumber = dunsNumber;
    }

    /**
     * Gets the DUNS number.
     *
     * @return the dunsNumber
     */
    public String getDunsNumber() {
        return dunsNumber;
    }

    /**
     * Set the address of the insured.
     *
     * @param insuredAddress the insuredAddress to set
     */
    public void setInsuredAddress(String insuredAddress) {
        this.insuredAddress = insuredAddress;
    }

    /**
     * Get the address of the insured.
     *
     * @return the insuredAddress
     */
    public String getInsuredAddress() {
        return insuredAddress;
    }

    /**
     * Set the phone number of the insured.
     *
     * @param phoneNumber the phoneNumber to set
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Get the phone number of the insured.
     *
     * @return the phoneNumber
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Gets the type of policy. Eg: New, Renewal etc.
     * @return the policyType
     */
    public String getPolicyType() {
        return policyType;
    }

    /**
     * Sets the type of policy.
     * @param value the policyType to set
     */
    public void setPolicyType(String value) {
        this.policyType = value;
    }
    
    /**
     * Gets the error message
     * @return String the error message
     */
    public String getErrorMessage() {
        // Joins the error of each state, for example "State: CA msg ". An empty result means no
        // state reported an error, and HtmlReportFormatter relies on that to choose between the
        // error and score views.
        StringBuffer buff = new StringBuffer();
        if (null != getReportDataList()) {
            for (PAReportData data : getReportDataList()) {
                if (!BaseValidator.checkIsEmpty(data.getErrorMessage())) {
                    buff.append("State: ");
                    buff.append(data.getStateCd());
                    buff.append(" ");
                    buff.append(data.getErrorMessage());
                    buff.append(" ");
                }
            }
        }
        return buff.toString();
    }
}
