/*
 * Renders a predictive-analytics report as a JDOM XML document with a "Report" root and one
 * "ValenAnalytics" child per report data entry. format builds the tree, using formatScore for the
 * risk score and misclassification blocks and formatClassAudit for the audit rows, then stores it
 * in a field that getReport returns. format must therefore be called before getReport, and each
 * call replaces the document built by the one before it.
 */
package com.quatator.intkit.workerscomp.analytics.report.xml;

import com.quatator.intkit.workerscomp.analytics.report.IReportFormatter;
import com.quatator.intkit.workerscomp.analytics.report.data.ClassAuditReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.MisclassifiedReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReport;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.RiskScoreReportData;
import com.quatator.utils.APDate;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A simple implementation of an {@link IReportFormatter} to render an xml
 * report
 */
public class XmlReportFormatter implements IReportFormatter {

  /** The xml document to be returned. */
  Document xmlDocument;

  /**
   * {@inheritDoc}
   * 
   * Add the given report to create the xmlDocument object to be sent as a
   * response.
   * 
   * @see com.quatator.intkit.workerscomp.analytics.report.IReportFormatter#format(com.quatator.intkit.workerscomp.analytics.report.data.PAReport)
   */
  @Override
  public void format(PAReport report) {

    // The root is created even when the report is null, so a null report still yields a document
    // holding an empty Report element.
    Element root = new Element("Report");

    if (null != report) {
      for (PAReportData data : report.getReportDataList()) {
        // Child order inside each entry is ReportDate, stateCode, reportId, RiskScore,
        // Misclassified, then any AuditResults rows.
        Element predictiveAnalytics = new Element("ValenAnalytics");
        Element reportDate = new Element("ReportDate");
        // The date is written using the date format that PAReport shares across all reports.
        reportDate.setText(new APDate(data.getReportDate())
            .getStringDate(PAReport.getDateFormat()));
        predictiveAnalytics.addContent(reportDate);

        Element stateCode = new Element("stateCode");
        stateCode.setText(data.getStateCd());
        predictiveAnalytics.addContent(stateCode);

        Element reportId = new Element("reportId");
        reportId.setText(data.getReportId());
        predictiveAnalytics.addContent(reportId);
        // formatScore takes the misclassified type, so RiskScoreReportData must be a subtype of
        // it; the instanceof check inside picks the RiskScore element for this call.
        predictiveAnalytics.addContent(formatScore(data
            .getRiskScoreReportData()));
        predictiveAnalytics.addContent(formatScore(data
            .getMisclassifiedReportData()));
        // Audit rows are appended straight onto this entry element rather than wrapped in a
        // container element.
        formatClassAudit(data.getClassAuditReportData(), predictiveAnalytics);
        root.addContent(predictiveAnalytics);
      }
    }

    // The document is assigned only once the whole tree is built.
    this.xmlDocument = new Document(root);
  }

  /**
   * add an Element for the general score/interpretation info.
   * 
   * @param scoreData
   * @return the formatted element
   */
  private Element formatScore(MisclassifiedReportData scoreData) {
    Element elm = null;
    // Only risk score data carries a PredictionValue, which is placed ahead of the shared fields;
    // any other subtype falls through to a plain Misclassified element.
    if (scoreData instanceof RiskScoreReportData) {
      elm = new Element("RiskScore");
      Element predictionValue = new Element("PredictionValue");
      predictionValue
          .setText(((RiskScoreReportData) scoreData).getPredictionValue());
      elm.addContent(predictionValue);
    } else {
      elm = new Element("Misclassified");
    }

    // A null scoreData would throw here, since the shared fields are read without a check.
    Element inter = new Element("Interpretation");
    inter.setText(scoreData.getInterpretation());
    elm.addContent(inter);

    Element lowerBoundValue = new Element("LowerBoundValue");
    lowerBoundValue.setText(scoreData.getLowerBoundValue());
    elm.addContent(lowerBoundValue);

    Element upperBoundValue = new Element("UpperBoundValue");
    upperBoundValue.setText(scoreData.getUpperBoundValue());
    elm.addContent(upperBoundValue);

    Element score = new Element("Score");
    score.setText(scoreData.getScoreValue());
    elm.addContent(score);

    String key, value;
    // Each explanation map key becomes one PAExplanation with a Category and a Value, emitted in
    // the map's iteration order.
    for (Iterator<String> it = scoreData.getExplanations().keySet().iterator(); it
        .hasNext();) {
      key = it.next();
      value = scoreData.getExplanations().get(key);
      Element explanation = new Element("PAExplanation");
      Element category = new Element("Category");
      category.setText(key);
      Element valueElm = new Element("Value");
      valueElm.setText(value);
      explanation.addContent(category);
      explanation.addContent(valueElm);
      elm.addContent(explanation);
    }

    return elm;
  }

  /**
   * add an Element for the audit results elements. There will be 1 for each
   * audit item.
   * 
   * @param auditList
   * @param parent
   */
  private void formatClassAudit(List<ClassAuditReportData> auditList,
      Element parent) {
    ClassAuditReportData data;
    // Each list item becomes one AuditResults element, added to the parent in list order; an empty
    // list adds nothing.
    for (Iterator<ClassAuditReportData> it = auditList.iterator(); it.hasNext();) {
      data = it.next();
      Element audit = new Element("AuditResults");
      Element classCode = new Element("ClassCode");
      classCode.setText(data.getClassCode());
      audit.addContent(classCode);
      Element description = new Element("Description");
      description.setText(data.getDescription());
      audit.addContent(description);
      Element percentOfPayroll = new Element("PercentOfPayroll");
      // Float.toString gives the plain decimal form, so 12.5f is written as "12.5".
      percentOfPayroll.setText(Float.toString(data.getPercentOfPayroll()));
      audit.addContent(percentOfPayroll);
      Element governing = new Element("Governing");
      // The flag is written as "1" or "0" rather than true or false.
      governing.setText(data.isGoverning() ? "1" : "0");
      audit.addContent(governing);
      // The total class payroll and its share of the total are written only for governing class
      // codes, so non-governing rows omit both elements.
      if (data.isGoverning()) {
        Element totalPayroll = new Element("TotalClassPayroll");
        totalPayroll.setText(data.getTotalClassPayroll());
        audit.addContent(totalPayroll);
        Element percentTotalPayroll = new Element("PercentOfTotalPayroll");
        percentTotalPayroll.setText(data.getPercentOfTotalPayroll());
        audit.addContent(percentTotalPayroll);
      }
      Element percentOfObservations = new Element("PercentOfObservations");
      percentOfObservations.setText(Float.toString(data
          .getPercentOfObservations()));
      audit.addContent(percentOfObservations);

      parent.addContent(audit);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * Should be an xmlDocument object.
   * 
   * @see com.quatator.intkit.workerscomp.analytics.report.IReportFormatter#getReport()
   */
  @Override
  public Object getReport() {
    // Returns the field as set by the last call to format, or null if format has not run yet.
    return this.xmlDocument;
  }

}
