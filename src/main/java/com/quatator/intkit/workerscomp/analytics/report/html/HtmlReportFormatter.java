/*
 * Builds an HTML fragment from a PAReport: a fixed heading table, then either an alert box with
 * the combined per-state error messages or a PDF-link script plus a table with one row per state.
 * format stores the markup in a field and getReport returns it, so getReport gives an empty string
 * until format runs with a non-null report. A null report leaves any earlier markup in place.
 * Report text passes through escapeHtml, and the policy number through encodeParameter, before
 * entering the markup.
 */
package com.quatator.intkit.workerscomp.analytics.report.html;

import com.quatator.intkit.workerscomp.analytics.report.IReportFormatter;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReport;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReportData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HtmlReportFormatter implements IReportFormatter {

    private static final String TR = "<tr>";
    private static final String TR_END = "</tr>";
    private static final String TD_END = "</td>";
    private static final String TABLE_END = "</table>";
    private static final String[] COLUMNS = {"State", "Risk Score",
        "Misclassified Score"};
    private String htmlString = "";

    @Override
    public void format(PAReport reportData) {

        if (null == reportData) {
            return;
        }

        StringBuffer buff = new StringBuffer();
        // table - header

        buff.append("<table  border=\"0\" colspan=\"5\" cellspacing=\"0\" cellpadding=\"3\" width=\"100%\"  align=\"center\">");
        buff.append(TR);
        buff.append("<th class=\"rosterHeaderLabel\" colspan=\"1\">Predictive Analytics</th>");
        buff.append("<th class=\"rosterHeaderTab\" colspan=\"4\"> </th>");
        buff.append(TR_END);
        buff.append(TABLE_END);
       
        // PAReport.getErrorMessage returns an empty string, not null, when no state has an error,
        // so the length check below is enough.
        String errorMessage = reportData.getErrorMessage();
        String tableHead = "<table  border=\"0\" colspan=\"3\" cellspacing=\"0\" cellpadding=\"3\" width=\"100%\"  align=\"center\">";
        // An error in any single state replaces the whole score table with the alert box.
        if (errorMessage.length() > 0) {
            buff.append(tableHead);
            buff.append("<tr><td width=\"100%\">");
            buff.append("<div id=\"alert_critical\" class=\"critical\"><p>");
            buff.append(escapeHtml(errorMessage));
            buff.append("</p></div></td></tr>");
            buff.append("</table>");
        } else {
            populateTable(buff, tableHead, reportData);            
        }
        
        htmlString = buff.toString();
    }

    /**
     * Expects the report's data list to be set, and each state to carry both risk and
     * misclassified data, because getStateAndScores reads the score of each.
     */
    private void populateTable(StringBuffer buff, String tableHead, PAReport reportData) {
        // view pdf report

        String url = "AnalyticsServlet?RESPONSETYPE=PDF&WORKITEMID="
                + encodeParameter(reportData.getPolicyNumber());
        buff.append("<script>");
        buff.append("function viewReport(){");
        buff.append("window.open(\'");
        buff.append(url);
        buff.append("\',\'");
        buff.append("Analytics");
        buff.append("\'); }");
        buff.append("</script>");

        // header 1
        buff.append(tableHead);
        buff.append("<tr  style=\"text-align:left; background-color: #f5f5f5;\">");
        buff.append("<th colspan=\"1\"><p>");
        buff.append("Here is a quick look at the results.&nbsp;");
        buff.append("<a href=\"javascript:viewReport();\">");
        buff.append("&nbsp;View  full report<img  src=\"themes/agencyportal/adobe_pdf.gif\">");
        buff.append("</a></p></th>");
        buff.append("<th colspan=\"2\"> </th>");
        buff.append(TR_END);
        buff.append(TABLE_END);

        buff.append(tableHead);
        buff.append(TR);
        // The header order must match the array from getStateAndScores: state, risk score,
        // misclassified score.
        for (int i = 0; i < COLUMNS.length; i++) {
            buff.append("<th colspan=\"1\" style=\"text-align:left;  background-color: #f5f5f5;\">");
            buff.append(COLUMNS[i]);
            buff.append("</th>");
        }
        buff.append(TR_END);

        // Rows follow the list's order, one row per added PAReportData.
        for (PAReportData data : reportData.getReportDataList()) {
            String[] scores = data.getStateAndScores();
            buff.append(TR);
            for (int i = 0; i < scores.length; i++) {
                buff.append("<td colspan=\"1\">");
                buff.append(escapeHtml(scores[i]));
                buff.append(TD_END);
            }
            buff.append(TR_END);
        }
        buff.append(TABLE_END);
        
    }

    @Override
    public Object getReport() {
        return htmlString;
    }

    /**
     * String.valueOf turns a null policy number into the text "null" instead of failing, so the
     * link is always built.
     */
    private static String encodeParameter(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms are required to support UTF-8, so this unchecked wrap only turns the
            // checked exception into one callers need not declare.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Escapes the five characters special in HTML text and quoted attributes. For example, "A&B<1"
     * becomes "A&amp;B&lt;1". A null input comes back as null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
