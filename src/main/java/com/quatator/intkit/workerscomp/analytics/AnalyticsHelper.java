/*
 * Converts analytics results held in an APDataCollection into a PAReport, and converts analytics
 * SOAP faults into readable text. getFaultMessage serializes the fault detail. It then either
 * takes the text of a SchemaViolation element or parses the detail with JDOM and gathers the
 * general violation plus one violation per field in REQUEST_ELEMENTS. getPAReport needs at least
 * one analytics entry and a passing checkMultipleStateSupport. It builds the report header once,
 * then adds one PAReportData per entry from indexed field paths. SUPPORT_MULTIPLE_STATES is read
 * from AppProperties once, when the class loads.
 */
package com.quatator.intkit.workerscomp.analytics;

import com.quatator.domXML.APDataCollection;
import com.quatator.intkit.workerscomp.analytics.report.data.ClassAuditReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.MisclassifiedReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReport;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.RiskScoreReportData;
import com.quatator.service.xml.DOMUtils;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPFault;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;

/**
 * Helper class for loading and checking analytics.
 */
public final class AnalyticsHelper {

    /**
     * The Input error info element
     */
    public static final String         ERROR_INFO_ROOT          = "ErrorInfo";

    /**
     * Root path to analytic elements
     */
    private static final String        ROOT_PATH                = "WorkCompLineBusiness.ValenAnalytics";

    /**
     * Interpretation element suffix
     */
    private static final String        INTERPRETATION           = ".Interpretation";

    /**
     * XPath prefix for constraint violation queries; any XPath built from it must register
     * CONSTRAINT_VIOLATION_NS because it uses the "my" prefix.
     */
    private static final String        CONSTRAINT_VIOLATION_PATH = "//my:InputConstraintViolation/";
    
    /**
     * Field suffixes below are appended to a per-entry RiskScore or Misclassified path, e.g.
     * ROOT_PATH + "[0].RiskScore" + SCORE.
     */
    private static final String        LOWER_BOUND_VALUE             = ".LowerBoundValue";

    private static final String        UPPER_BOUND_VALUE            = ".UpperBoundValue";

    private static final String        SCORE               = ".Score";

    /**
     * PAExplanation repeats; it is indexed as PAEXPLANATION + "[n]" before CATEGORY or VALUE is
     * appended.
     */
    private static final String        PAEXPLANATION          = ".PAExplanation";

    private static final String        CATEGORY       = ".Category";

    private static final String        VALUE             = ".Value";


    /**
     * This is set to true will support the ability to process multiple states in PA analytics.
     */
    private static final String               SUPPORT_MULTIPLE_STATES          =   AppProperties.getAppProperties().getStringProperty("valen.support_multiple_state");

    /**
     * Binds the "my" prefix used by every query that extractViolationMessages and getViolation
     * run.
     */
    private static final Namespace CONSTRAINT_VIOLATION_NS = Namespace.getNamespace("my",
            "http://www.valentech.com/ir-partner/2010/03/prediction/invalid");

    /**
     * Request fields searched, in this order, for a nested Violation element; the order sets the
     * order of messages in the combined fault text, and there are 19 entries.
     */
    private static final String [] REQUEST_ELEMENTS = {
        "original_policy_term_number",
        "term_effective_date",
        "audit_method_code",
        "available_history_1",
        "available_history_2",
        "available_history_3",
        "duns_number",
        "experience_mod_factor_initial",
        "insured_name",
        "new_renew_flag",
        "non_zero_claim_count_1",
        "non_zero_claim_count_2",
        "non_zero_claim_count_3",
        "policy_address",
        "policy_address_2",
        "policy_city_name",
        "policy_phone",
        "policy_state_code",
        "policy_zip_code"
    };

    /**
     * This is static access only class, no need for constructor
     */
    private AnalyticsHelper() {
    }

    /**
     * Returns analytics fault message
     * 
     * @param fault The <code>SOAPFault</code> instance
     * @return The fault message
     * @throws JDOMException Thrown if analytic XML cannot be parsed
     * @throws IOException Thrown if analytic message cannot be read
     */
    public static String getFaultMessage(SOAPFault fault) throws JDOMException, IOException {
        // When the serialized detail is null, the result stays "Unknown Soap Fault".
        final String errorString = DOMUtils.asString(fault.getDetail());
        String errorResults = "Unknown Soap Fault";
        if (errorString != null) {
            // Only an opening tag found after position 0 takes this branch; the text between the
            // tag and the next "</" is returned, e.g. "...<SchemaViolation>bad
            // date</SchemaViolation>" gives "bad date".
            int index = errorString.indexOf("<SchemaViolation>");
            if (index > 0) {
                errorResults = errorString.substring(index + "<SchemaViolation>".length());
                index = errorResults.indexOf("</");
                // With no later "</", all text after the opening tag is kept.
                if (index > 0) {
                    errorResults = errorResults.substring(0, index);
                }
            } else {
                // Without a SchemaViolation tag, the detail is parsed as XML and the constraint
                // violation messages are collected instead.
                errorResults = extractViolationMessages(errorString);
            }
        }
        return errorResults;
    }

    /**
     * Builds the message as the general violation text (if any) followed by one piece per
     * REQUEST_ELEMENTS entry, so a detail with no violations yields 19 spaces.
     */
    private static String extractViolationMessages(String errorString) throws JDOMException, IOException {
        StringBuffer buff = new StringBuffer();
        SAXBuilder builder = new SAXBuilder();
        // the fault detail comes from a remote service; refuse DTDs and external entities
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // A detail that is not well-formed XML makes build throw JDOMException, which reaches the
        // caller of getFaultMessage.
        Reader in = new StringReader(errorString);
        Document doc = builder.build(in);
        // Matches a Violation directly under InputConstraintViolation; only the first match is
        // used.
        XPath xpath = XPath.newInstance(CONSTRAINT_VIOLATION_PATH + "my:Violation");
        xpath.addNamespace(CONSTRAINT_VIOLATION_NS);
        Element elm =  (Element)xpath.selectSingleNode(doc);
        if(null != elm){
            buff.append(elm.getText());
        }
        for (int i=0;i<REQUEST_ELEMENTS.length;i++) {
            buff.append(getViolation(REQUEST_ELEMENTS[i], doc));
        }
        return buff.toString();
    }

    /**
     * Returns "name : text " for a field with a violation, e.g. "duns_number : invalid ", and a
     * single space otherwise, so pieces stay separated when concatenated.
     */
    private static String getViolation(String elementName, Document doc)
            throws JDOMException {
        XPath xpath = XPath.newInstance(CONSTRAINT_VIOLATION_PATH + "my:"+elementName +"/my:Violation");
        xpath.addNamespace(CONSTRAINT_VIOLATION_NS);
        Element elm =  (Element)xpath.selectSingleNode(doc);
        if(null != elm){
            return elementName + " : " + elm.getText() + " ";
        }
        return " ";
    }

    /**
     * Creates a <code>PAReport</code> from valen analytics report
     * 
     * @param apData The APData collection that holds all the application data
     * @return null or a <code>PAReport</code>
     */
    public static PAReport getPAReport(APDataCollection apData) {
        // Returns null when there are no analytics entries or when mixed location states are not
        // allowed.
        int valenCount = apData.getCount(ROOT_PATH);
        if (valenCount == 0 || !checkMultipleStateSupport(apData))
            return null;
        // The header (policy type, number, date, insured) is built once and shared by all entries.
        PAReport report = initializePAReport(apData);
        for (int i = 0; i < valenCount; i++) {
            PAReportData reportData = new PAReportData();
            // Added before it is filled, so an entry carrying ErrorInfo stays in the report with
            // only its error message set.
            report.addPAReportData(reportData);
            String errorMessage = apData.getFieldValue(ROOT_PATH + "[" + i + "]." + ERROR_INFO_ROOT, "");
            if (errorMessage.length() > 0) {
                reportData.setErrorMessage(errorMessage);
                continue;
            }
            // Missing state or report id default to the literal "UNKKNOWN"; a missing date becomes
            // "".
            reportData.setStateCd(apData.getFieldValue(ROOT_PATH + "[" + i + "].StateProvCd", "UNKKNOWN"));
            reportData.setReportId(apData.getFieldValue(ROOT_PATH + "[" + i + "].ReportID", "UNKKNOWN"));
            reportData.setReportDate(apData.getFieldValue(ROOT_PATH + "[" + i + "].ReportDate", ""));
            RiskScoreReportData riskScoreResult = new RiskScoreReportData();
            reportData.setRiskScoreReportData(riskScoreResult);
            String riskScorePath = ROOT_PATH + "[" + i + "].RiskScore";
            // Score fields default to null when absent, leaving the report data to tell missing
            // from empty.
            riskScoreResult.setInterpretation(apData.getFieldValue(riskScorePath + INTERPRETATION, null));
            riskScoreResult.setLowerBoundValue(apData.getFieldValue(riskScorePath + LOWER_BOUND_VALUE, null));
            riskScoreResult.setUpperBoundValue(apData.getFieldValue(riskScorePath + UPPER_BOUND_VALUE, null));
            riskScoreResult.setScoreValue(apData.getFieldValue(riskScorePath + SCORE, null));
            riskScoreResult.setPredictionValue(apData.getFieldValue(riskScorePath + ".PredictionValue", null));
            // Explanations are keyed by category; a repeated category keeps the last value, and a
            // missing category is stored under "".
            int count = apData.getCount(riskScorePath + PAEXPLANATION);
            Map<String, String> explanations = new HashMap<String, String>();
            for (int n = 0; n < count; n++) {
                explanations.put(apData.getFieldValue(riskScorePath + PAEXPLANATION + "[" + n + "]" + CATEGORY, ""),
                        apData.getFieldValue(riskScorePath + PAEXPLANATION + "[" + n + "]" + VALUE, ""));
            }
            riskScoreResult.setExplanations(explanations);

            MisclassifiedReportData misclassifiedResult = new MisclassifiedReportData();
            reportData.setMisclassifiedReportData(misclassifiedResult);
            String misclassifiedPath = ROOT_PATH + "[" + i + "].Misclassified";
            misclassifiedResult.setInterpretation(apData.getFieldValue(misclassifiedPath + INTERPRETATION, null));
            misclassifiedResult.setLowerBoundValue(apData.getFieldValue(misclassifiedPath + LOWER_BOUND_VALUE, null));
            misclassifiedResult.setUpperBoundValue(apData.getFieldValue(misclassifiedPath + UPPER_BOUND_VALUE, null));
            misclassifiedResult.setScoreValue(apData.getFieldValue(misclassifiedPath + SCORE, null));

            count = apData.getCount(misclassifiedPath + PAEXPLANATION);
            explanations = new HashMap<String, String>();
            for (int index = 0; index < count; index++) {
                explanations.put(apData.getFieldValue(misclassifiedPath + PAEXPLANATION + "[" + index + "]" + CATEGORY, ""),
                        apData.getFieldValue(misclassifiedPath + PAEXPLANATION + "[" + index + "]" + VALUE, ""));
            }
            misclassifiedResult.setExplanations(explanations);
            // Class audit rows are read separately for this entry index.
            reportData.setClassAuditReportData(getAuditResults(apData, i));

            String requestDataPath = ROOT_PATH + "[" + i + "].RequestData.";
            // Missing claim counts become 0; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException, ending the whole report build.
            reportData.getPARequestData().setFirstYearLossCount(
                    Integer.parseInt(apData.getFieldValue(requestDataPath + "FirstYearClaimCount", "0")));
            reportData.getPARequestData().setSecondYearLossCount(
                    Integer.parseInt(apData.getFieldValue(requestDataPath + "SecondYearClaimCount", "0")));
            reportData.getPARequestData().setThirdYearLossCount(
                    Integer.parseInt(apData.getFieldValue(requestDataPath + "ThirdYearClaimCount", "0")));
            reportData.seteMod(apData.getFieldValue(requestDataPath + "EMod", ""));
        }
        return report;
    }

    /**
     * Reads each AuditResults row for one analytics entry. A row counts as governing only when
     * Governing is exactly "1". Governing rows get total payroll and percent of total payroll as
     * strings; other rows get percent of payroll parsed as a float.
     */
    private static List<ClassAuditReportData> getAuditResults(APDataCollection apData, int index) {
        List<ClassAuditReportData> results = new ArrayList<ClassAuditReportData>();
        String auditPath = ROOT_PATH + "[" + index + "].AuditResults";
        int count = apData.getCount(auditPath);
        for (int i = 0; i < count; i++) {
            ClassAuditReportData data = new ClassAuditReportData();
            data.setClassCode(apData.getFieldValue(auditPath + "[" + i + "].RatingClassificationCd", null));
            data.setDescription(apData.getFieldValue(auditPath + "[" + i + "].Description", null));
            // A missing percentage parses as 0; a non-numeric one throws NumberFormatException.
            data.setPercentOfObservations(Float.parseFloat(apData.getFieldValue(auditPath + "[" + i + "].PercentOfObservations", "0")));
           
            data.setGoverning("1".equals(apData.getFieldValue(auditPath + "[" + i + "].Governing", "0")));
            if (data.isGoverning()) {
                data.setTotalClassPayroll(apData.getFieldValue(auditPath + "[" + i + "].TotalClassPayroll", "0"));
                data.setPercentOfTotalPayroll(apData.getFieldValue(auditPath + "[" + i + "].PercentOfTotalPayroll", "0"));
            } else {
                data.setPercentOfPayroll(Float.parseFloat(apData.getFieldValue(auditPath + "[" + i + "].PercentOfPayroll", "0")));
            }
            results.add(data);
        }
        return results;
    }

    private static PAReport initializePAReport(APDataCollection apData) {
        PAReport report = new PAReport();
        // A quote inquiry root element marks the policy as "New"; any other root is reported as
        // "Renewal".
        if ("WorkCompPolicyQuoteInqRq".equals(apData.getRootElement().getName())) {
            report.setPolicyType("New");
        } else {
            report.setPolicyType("Renewal");
        }
        // The policy number shown is the collection id, not a field from the document.
        report.setPolicyNumber(Integer.toString(apData.getId()));
        report.setPolicyEffectiveDate(apData.getFieldValue("CommlPolicy.ContractTerm.EffectiveDt", ""));
        report.setDunsNumber(apData.getFieldValue(
                "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.NameInfo.NonTaxIdentity[NonTaxIdTypeCd='Duns'].NonTaxId", ""));
        report.setInsuredName(apData.getFieldValue("InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.NameInfo.CommlName.CommercialName", ""));
        // Joins the insured mailing address with ", ". Addr2 is added only when non-empty, but
        // City, StateProvCd and PostalCode always get a separator. For example "1 Main St", "",
        // "Springfield", "IL", "62701" gives "1 Main St, Springfield, IL, 62701", and all-empty
        // fields give ", , , ".
        String mailingAddress = apData
                .getFieldValue(
                        "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].Addr1", "");
        if (apData
                .getFieldValue(
                        "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].Addr2", "").length() > 0) {
            mailingAddress += ", "
                    + apData.getFieldValue(
                            "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].Addr2", "");
        }
        mailingAddress += ", "
                + apData.getFieldValue(
                        "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].City", "");
        mailingAddress += ", "
                + apData.getFieldValue(
                        "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].StateProvCd", "");
        mailingAddress += ", "
                + apData.getFieldValue(
                        "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].PostalCode", "");
        report.setInsuredAddress(mailingAddress);
        return report;
    }

    /**
     * When the property is not "true" (any case), returns false at the first location whose state
     * differs from the first one recorded, e.g. IL, IL, WI fails at the third. Zero or one
     * location, or all the same state, returns true. A missing state is read as "", so "" and "IL"
     * count as different.
     */
    public static boolean checkMultipleStateSupport(APDataCollection apData) {
            if(!SUPPORT_MULTIPLE_STATES.equalsIgnoreCase("true")) {
                int locationCount = apData.getCount("Location");
                List<String> states = new ArrayList<String>();
                for (int i = 0; i < locationCount; i++) {
                    String stateProvCode = apData.getFieldValue("Location[" + i + "].Addr.StateProvCd", "");
                    if(states.size() > 0 && !states.contains(stateProvCode)) {
                        return false;
                    } else {
                        states.add(stateProvCode);
                    }
                }
            }
        return true;
    }

}
