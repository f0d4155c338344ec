/*
 * Serves a predictive analytics report for one work item as HTML, JSON, XML or PDF. doGet first
 * requires an existing session, then loads the work item's data collection over a JNDI connection,
 * builds the report and writes it out. The RESPONSETYPE parameter picks both the formatter handed
 * to ReportBuilder and the branch in writeResponse that casts and writes the built report, so
 * these two mappings must stay in step. A failed session check, lookup or build shows the
 * application error page and returns before any report is written.
 */
package com.quatator.intkit.workerscomp.analytics.report.servlets;

import com.quatator.database.TranManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.intkit.workerscomp.analytics.AnalyticsHelper;
import com.quatator.intkit.workerscomp.analytics.ReportBuilder;
import com.quatator.intkit.workerscomp.analytics.report.IReportFormatter;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReport;
import com.quatator.intkit.workerscomp.analytics.report.html.HtmlReportFormatter;
import com.quatator.intkit.workerscomp.analytics.report.json.JsonReportFormatter;
import com.quatator.intkit.workerscomp.analytics.report.pdf.PDFReportFormatter;
import com.quatator.intkit.workerscomp.analytics.report.xml.XmlReportFormatter;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.shared.APException;
import com.quatator.webshared.APSession;
import com.quatator.webshared.InvalidSessionException;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Responsible for producing reports of predictive analytics information for the current work item. The report can be one of the following types. 
 * <blockquote><pre>
 * HTML
 * JSON
 * PDF
 * XML
 * </pre></blockquote>
 * 
 *
 */

public class AnalyticsReportServlet extends APBaseServlet  {

    private static final long serialVersionUID = 93021930219309128L;
    private static final String RESPONSE_TYPE = "RESPONSETYPE";
    
    /**
     * Each value chooses a formatter in getFormatter and a matching output branch in
     * writeResponse.
     */
    protected enum ResponseType{PDF, JSON, XML, HTML};
    
    /* 
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        // The returned session is discarded; the call is made only for the InvalidSessionException
        // it throws when no session exists.
        try {
            // test for session and if it exists perform the following
            APSession.getExistingSession(request);
        }
        // if session doesn't exist display error page
        catch (final InvalidSessionException cause) {
            super.displayApplicationErrorPage(request, response, cause, LOGIN_URL);
            return;
        }
        // A missing or non-numeric WORKITEMID makes Integer.parseInt throw NumberFormatException,
        // which the catch below turns into the error page.
        final String workItemId = request.getParameter("WORKITEMID");
        TranManager tranManager = null;
        APDataCollection apData = null;
        
        try {
            tranManager = new TranManager();
            final APDOMDBManager domDBMgr = new APDOMDBManager(tranManager.getConnectionByJNDI());
            apData = domDBMgr.get(Integer.parseInt(workItemId));
        } catch (final APException | NumberFormatException cause) {
            super.displayApplicationErrorPage(request, response, cause, LOGIN_URL);
            return;
        } finally {
            // The connection is closed on both the success and error-page paths; apData is fully
            // loaded by this point, so nothing later needs the connection.
            if (tranManager != null) {
                tranManager.closeConnection();
            }
        }
        // The type is read after the data load, so a bad RESPONSETYPE never blocks the lookup; it
        // simply falls back to PDF.
        final ResponseType responseType = getResponseType(request);
        final ReportBuilder rpbuilder = new ReportBuilder(getFormatter(responseType));
        final PAReport report = AnalyticsHelper.getPAReport(apData);
        // If the build fails, the error page is shown and nothing reaches writeResponse.
        try {
            rpbuilder.build(report);
        } catch (final APException cause) {
            super.displayApplicationErrorPage(request, response, cause, LOGIN_URL);
            return;
        }
        writeResponse(response, responseType, rpbuilder);
    }
    
    /**
     * Determines the output format required, defaulting to PDF output.
     * 
     * @param request The request.
     * @return the requested response type
     */
    private ResponseType getResponseType(final HttpServletRequest request) {
        // Matching ignores case, so "Xml" gives XML; a missing parameter (null) or an unknown
        // value such as "csv" matches no branch and gives PDF.
        final String responseType = request.getParameter(RESPONSE_TYPE);
        ResponseType type;
        if("xml".equalsIgnoreCase(responseType)) {
            type = ResponseType.XML;
        }
        else if("html".equalsIgnoreCase(responseType)) {
            type = ResponseType.HTML;
        }
        else if("json".equalsIgnoreCase(responseType)) {
            type = ResponseType.JSON;
        }
        else {
            type = ResponseType.PDF;
        }
        return type;
    }
    
    /**
     * Returns a report formatter that matches the provided type.
     * 
     * @param responseType The type of report response required for the
     *            response, and hence also for the formatter created.
     * @return the formatter for the given type
     */
    private IReportFormatter getFormatter(final ResponseType responseType) {
        
        IReportFormatter formatter;
        
        // PDF has no branch of its own here; it, and any other value, falls through to the PDF
        // formatter.
        if(ResponseType.JSON.equals(responseType)) {
            formatter = new JsonReportFormatter();
        }
        else if(ResponseType.HTML.equals(responseType)) {
            formatter = new HtmlReportFormatter();
        }
        else if(ResponseType.XML.equals(responseType)) {
            formatter = new XmlReportFormatter();
        }
        else {
            /*
             * The default, which will also handle requests to create PDF
             * documents.
             */
            formatter = new PDFReportFormatter();
        }
        
        return formatter;
        
    }
    
    private void writeResponse(final HttpServletResponse response, final ResponseType responseType, final ReportBuilder rpbuilder) throws IOException {
        
        
        // JSON and HTML share one path: the report's toString() is written as text, and JSON is
        // sent as text/plain.
        if(ResponseType.JSON.equals(responseType)||ResponseType.HTML.equals(responseType)) {
            final Writer writer = response.getWriter();
            response.setContentType(ResponseType.HTML.equals(responseType) ? "text/html" : "text/plain");

            writer.write(rpbuilder.getReport().toString());

            writer.flush();
            writer.close();
        }
        else if(ResponseType.XML.equals(responseType)) {
            final Writer writer = response.getWriter();
            response.setContentType("text/xml");

            // The cast assumes XmlReportFormatter produced a JDOM2 Document; any other report
            // object throws ClassCastException here.
            Document doc = (Document) rpbuilder.getReport();
            // Pretty format adds indentation and line breaks to the XML text.
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            writer.write(outputter.outputString(doc));

            writer.flush();
            writer.close();
        }
        else {
            /*
             * If it's not one of the others, assume that it's a request to create PDF 
             */
            PDDocument pdf = null;
            try {
                final ServletOutputStream outputStream = response.getOutputStream();
                // The cast assumes PDFReportFormatter produced a PDDocument.
                pdf = (PDDocument) rpbuilder.getReport();
                response.setContentType("application/pdf");
                pdf.save(outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (COSVisitorException e) {
                // PDFBox reports save failures as COSVisitorException, which is wrapped so the
                // method keeps its IOException signature.
                throw new IOException(e);
            }
            finally {
                // The document is closed even when save fails, releasing the resources PDFBox
                // holds for it.
                if(pdf != null) {
                    pdf.close();
                }
            }
        }
    }

}
