/*
 * Drives the analytics connector end to end on sample work item XML, then checks the ria_analytics
 * row it writes and what the report servlet returns for that work item. The run helper builds a
 * work item and data collection from a classpath sample, wraps them in a DataManager and requires
 * the connector to end in CONDITIONS_MET. The column helper reads the newest ria_analytics row for
 * the id, and report calls the servlet with WORKITEMID. Each test uses its own work item id (9101,
 * 9102, 9103), so no test reads another test's rows.
 */
package com.quatator.intkit.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.Outcome;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.data.DataManager;
import com.quatator.database.DatabaseAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.WebCall;
import com.quatator.intkit.analytics.report.servlets.AnalyticsReportServlet;
import com.quatator.intkit.workerscomp.analytics.AnalyticsConnectorManager;
import com.quatator.utils.AppProperties;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.impl.WorkItem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** N1 (the connector's vendor call, stored in ria_analytics) and N2 (the servlet streaming the stored vendor PDF). */
public class AnalyticsVendorTest {

    /**
     * JUnit runs this once, before the first test in the class.
     */
    @BeforeClass
    public static void start() {
        TestStart.start();
    }

    /** Runs the connector as the platform does on a new-business work item made of the sample file. */
    static ConnectorManager run(String file, int workItemId) throws Exception {
        Document document = new SAXBuilder().build(AnalyticsVendorTest.class.getResource("/analytics/" + file));
        // The root element's name becomes the collection's name. The collection id is the work
        // item id, so column can later find the stored row by the same number.
        APDataCollection data = new APDataCollection(document.getRootElement().getName(), document);
        data.setId(workItemId);
        WorkItem item = new WorkItem();
        item.setWorkItemId(new Id(workItemId));
        item.setLastUpdatedBy(new Id(7));
        // NEW_BUSINESS is the transaction type, and id 7 is recorded as the last updater; these
        // are the only work item fields set before the connector runs.
        item.setTransactionType("NEW_BUSINESS");
        ControlData controlData = new ControlData();
        controlData.setWorkItem(item);
        // Only the ControlData argument is given; the data collection is attached afterwards
        // through the manager's processor.
        DataManager dataManager = new DataManager(null, controlData, null, null);
        dataManager.getDataCollectionProcessor().setAPDataCollection(data);
        ConnectorManager connector = new AnalyticsConnectorManager();
        // Every run must end in CONDITIONS_MET, even the vendor fault and switched-off cases, so
        // those tests judge the result by messages and stored rows instead.
        assertEquals(Outcome.CONDITIONS_MET, connector.process(new ConnectorDataBundle(dataManager, null, null)));
        return connector;
    }

    /**
     * Returns the column from the row with the highest ria_analytics_id for the work item, or the
     * text (no row) when there is none. That text lets a test assert that nothing was stored.
     */
    static String column(int workItemId, String column) throws Exception {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                ResultSet rs = connection.createStatement().executeQuery(
                    "SELECT " + column + " FROM ria_analytics WHERE work_item_id=" + workItemId + " ORDER BY ria_analytics_id DESC")) {
            return rs.next() ? rs.getString(1) : "(no row)";
        }
    }

    static WebCall report(int workItemId) throws Exception {
        // The servlet is called directly, with no filter in front, and WORKITEMID is a request
        // parameter; an empty session map is set before the call.
        WebCall call = new WebCall("/AnalyticsReportsServlet", null, null, Map.of("WORKITEMID", String.valueOf(workItemId)));
        call.session = new HashMap<>();
        return call.run(null, null, new AnalyticsReportServlet());
    }

    @Test
    public void scoresEachRateStateAndServesTheVendorPdf() throws Exception {
        // An empty result list means the two-state sample raised no message; the stored response
        // must then name both rate states, MA and NH.
        assertTrue(run("wc-two-states.xml", 9101).getMessageMap().getResults().isEmpty());
        String scores = column(9101, "vendor_response_xml");
        assertTrue(scores, scores.contains("<StateProvCd>MA</StateProvCd>") && scores.contains("<StateProvCd>NH</StateProvCd>"));
        assertTrue(column(9101, "vendor_report_data").contains("<report>"));
        WebCall call = report(9101);
        // With a stored report the servlet answers as application/pdf, and the body starts with
        // the %PDF header.
        assertEquals("application/pdf", call.type);
        assertTrue(call.text().startsWith("%PDF"));
    }

    @Test
    public void vendorFaultBecomesAnErrorMessage() throws Exception {
        // The vendor's fault shows up in two places: as the first error message, and as the stored
        // call error.
        ConnectorManager connector = run("wc-unknown-class.xml", 9102);
        assertEquals("Class code 9999 in rate state NH is not one the model scores",
            connector.getMessageMap().getResultsByType("error").get(0).getText());
        assertTrue(column(9102, "vendor_ws_call_error").startsWith("The request could not be scored"));
        WebCall call = report(9102);
        // With no stored PDF content the servlet answers with a plain HTML message instead.
        assertEquals("text/html", call.type);
        assertEquals("No pdf content available.", call.text());
    }

    @Test
    public void switchedOffCallsNothing() throws Exception {
        // The switch is reset in finally so that a failing run cannot leave the integration off
        // for later tests.
        AppProperties.getAppProperties().setProperty("WORK_ANALYTICS.enable_integration_kits", "false");
        try {
            run("wc-two-states.xml", 9103);
        } finally {
            AppProperties.getAppProperties().setProperty("WORK_ANALYTICS.enable_integration_kits", "true");
        }
        // When switched off, the connector still returns CONDITIONS_MET but stores no row, so the
        // report has nothing to serve.
        assertEquals("(no row)", column(9103, "work_item_id"));
        WebCall call = report(9103);
        assertEquals("text/html", call.type);
        assertEquals("No pdf content available.", call.text());
    }
}
