/*
 * Checks the analytics report servlet and the report builders against one stored sample work item.
 * store parses the sample XML from the classpath, gives it id 9201 and persists it once before any
 * test; get then calls the servlet with that id and a response type, with or without a session
 * map. Other tests clone the stored collection, change the clone and pass
 * AnalyticsHelper.getPAReport of it to a ReportBuilder with an HTML or PDF formatter, so the
 * shared data stays unchanged between tests. The last test runs the PDF formatter's main in a
 * child JVM and reads the file it writes.
 */
package com.quatator.intkit.workerscomp.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.WebCall;
import com.quatator.intkit.workerscomp.analytics.report.servlets.AnalyticsReportServlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** N3 (the report servlet in its four forms), N4 (the sample PDF of PDFReportFormatter main) and their rules. */
public class AnalyticsReportTest {

    /**
     * Shared by all tests; each test that changes the data clones it first.
     */
    private static APDataCollection data;

    @BeforeClass
    public static void store() throws Exception {
        TestStart.start();
        // A leading "/" makes the resource path start at the classpath root.
        Document document = new SAXBuilder().build(AnalyticsReportTest.class.getResource("/analytics/wc-valen.xml"));
        data = new APDataCollection(document.getRootElement().getName(), document);
        // This id must match the WORKITEMID that get sends, or the servlet finds no work item.
        data.setId(9201);
        new APDOMDBManager().persist(data, "7");
    }

    private static WebCall get(String responseType, boolean session) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("WORKITEMID", "9201");
        parameters.put("RESPONSETYPE", responseType);
        WebCall call = new WebCall("/AnalyticsServlet", null, null, parameters);
        // A null session map stands for a caller without a session, which the last assertion in
        // reportInEachForm expects to get status 401.
        call.session = session ? new HashMap<>() : null;
        return call.run(null, null, new AnalyticsReportServlet());
    }

    @Test
    public void reportInEachForm() throws Exception {
        WebCall xml = get("xml", true);
        assertEquals("text/xml", xml.type);
        Element report = new SAXBuilder().build(new StringReader(xml.text())).getRootElement();
        // The sample yields two state entries, with NH second and class code 5403 in the first
        // one's audit results.
        assertEquals(2, report.getChildren("ValenAnalytics").size());
        assertEquals("NH", report.getChildren("ValenAnalytics").get(1).getChildText("stateCode"));
        assertEquals("5403", report.getChild("ValenAnalytics").getChild("AuditResults").getChildText("ClassCode"));

        assertEquals(2, new JSONObject(get("JSON", true).text()).getJSONObject("Report").getJSONArray("ValenAnalytics").length());

        String html = get("html", true).text();
        assertTrue(html, html.contains("AnalyticsServlet?RESPONSETYPE=PDF&WORKITEMID=9201") && html.contains("NH"));

        // With no response type the servlet answers with a PDF.
        WebCall pdf = get(null, true);
        assertEquals("application/pdf", pdf.type);
        try (PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf.body.toByteArray()))) {
            // per state a score page and an audit page, then the glossary
            assertEquals(5, document.getNumberOfPages());
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("Harbor Carpentry LLC") && text.contains("Carpentry NOC") && text.contains("Glossary of Terms"));
        }
        // Same request as the XML one above, but with no session map.
        assertEquals(401, get("xml", false).status);
    }

    @Test
    public void oneStateUnlessMultipleStatesAreSupported() throws Exception {
        // The stored sample has one location, so it passes the check.
        assertTrue(AnalyticsHelper.checkMultipleStateSupport(data));
        APDataCollection twoStates = (APDataCollection) data.clone();
        // clone gives a detached copy, so it can be added to the root as a second location, here
        // moved to NH.
        Element location = twoStates.getRootElement().getChild("Location").clone();
        location.getChild("Addr").getChild("StateProvCd").setText("NH");
        twoStates.getRootElement().addContent(location);
        assertFalse(AnalyticsHelper.checkMultipleStateSupport(twoStates));
        // With two states unsupported, getPAReport gives null instead of a report.
        assertEquals(null, AnalyticsHelper.getPAReport(twoStates));
    }

    @Test
    public void htmlShowsTheVendorErrorInsteadOfScores() throws Exception {
        APDataCollection withError = (APDataCollection) data.clone();
        withError.getRootElement().getChild("WorkCompLineBusiness").getChild("ValenAnalytics")
            .addContent(new Element("ErrorInfo").setText("Scoring unavailable for MA"));
        ReportBuilder builder = new ReportBuilder(new com.quatator.intkit.workerscomp.analytics.report.html.HtmlReportFormatter());
        builder.build(AnalyticsHelper.getPAReport(withError));
        String html = builder.getReport().toString();
        assertTrue(html, html.contains("alert_critical") && html.contains("Scoring unavailable for MA"));
        // No viewReport link may appear once the error is shown.
        assertFalse(html.contains("viewReport"));
    }

    /** A vendor reply with many risk factors, of magnitudes 1 and 2, is charted in the PDF. */
    @Test
    public void pdfChartsRiskFactorsOfEqualMagnitude() throws Exception {
        APDataCollection manyFactors = (APDataCollection) data.clone();
        Element riskScore = manyFactors.getRootElement().getChild("WorkCompLineBusiness").getChild("ValenAnalytics").getChild("RiskScore");
        riskScore.removeChildren("PAExplanation");
        // Value is factor % 2 + 1, so factor 1 gives 2, factor 2 gives 1, and the 32 factors split
        // into 16 of each magnitude.
        for (int factor = 1; factor <= 32; factor++) {
            riskScore.addContent(new Element("PAExplanation").addContent(new Element("Category").setText("Factor " + factor))
                .addContent(new Element("Value").setText(String.valueOf(factor % 2 + 1))));
        }
        ReportBuilder builder = new ReportBuilder(new com.quatator.intkit.workerscomp.analytics.report.pdf.PDFReportFormatter());
        builder.build(AnalyticsHelper.getPAReport(manyFactors));
        // With the PDF formatter the report object is a PDDocument, closed here by
        // try-with-resources.
        try (PDDocument document = (PDDocument) builder.getReport()) {
            assertTrue(new PDFTextStripper().getText(document).contains("Factor 32"));
        }
    }

    /** N4: main writes its sample to c:/temp/analytics.pdf under the folder it runs in; pages are numbered 1-5. */
    @Test
    public void sampleReportHasNumberedPages() throws Exception {
        // A fresh temporary folder serves as the child JVM's working directory, and the folders
        // the sample path needs are made in it first.
        File dir = Files.createTempDirectory("n4").toFile();
        new File(dir, "c:/temp").mkdirs();
        // The child uses the same java binary and classpath as the test, and inheritIO sends its
        // output to the test's console.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "com.quatator.intkit.workerscomp.analytics.report.pdf.PDFReportFormatter")
            .directory(dir).inheritIO().start();
        // Exit code 0 means main finished without an uncaught exception.
        assertEquals(0, process.waitFor());
        try (PDDocument document = PDDocument.load(new File(dir, "c:/temp/analytics.pdf"))) {
            assertEquals(5, document.getNumberOfPages());
            // Each page is stripped on its own, so "Page N" must be on page N and not just
            // somewhere in the file.
            for (int page = 1; page <= 5; page++) {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                assertTrue(stripper.getText(document).contains("Page " + page));
            }
        }
    }
}
