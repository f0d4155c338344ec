/*
 * Two tests backed by the database. The first stores an account data collection and a work_item
 * row under id 900001, passes that id to AccountWorkItemEntityResolverConnector through the system
 * property 'account', and reads the stored work item XML back to see which contacts and locations
 * received the account's ExternalSystemId values. The second rates a submission, posts a SOAP
 * changePolicyStatus envelope through WebCall into SOAPEndpointServlet, and checks the work item's
 * status code. The 'account' property is cleared in finally blocks, so a failed connector run does
 * not leave it set for later tests.
 */
package com.quatator.intkit.job;

import static com.quatator.intkit.job.WorkItemsTestSupport.connector;
import static com.quatator.intkit.job.WorkItemsTestSupport.find;
import static com.quatator.intkit.job.WorkItemsTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.host.HostLists;
import com.quatator.host.WorkItemHost;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.WebCall;
import com.quatator.ws.soap.SOAPEndpointServlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

/**
 * W6: the account's external ids copied onto matching work item entities; W8: changePolicyStatus over SOAP through
 * the web application's endpoint.
 */
public class EntityResolverAndStatusTest {

    @Test
    public void accountIdsAreCopiedToMatchingEntitiesAndRemovedFromOthers() throws Exception {
        // This class has no @BeforeClass hook, so the start runs inside the test before any store
        // access.
        TestStart.start();
        APDataCollection account = HostLists.readData(WorkItemsTestSupport.DIR + "account.xml");
        // The stored account, the work_item row and the 'account' property all share this fixed
        // id.
        account.setId(900001);
        APDOMDBManager store = new APDOMDBManager();
        // The store is closed in finally, so it is released even when persist throws.
        try {
            store.persist(account, "test", 5);
        } finally {
            store.close();
        }
        WorkItemsTestSupport.update("INSERT INTO work_item (work_item_id, work_item_type, transaction_id, status_code)"
            + " VALUES (900001, 2, 'account', 9)");
        System.setProperty("account", "900001");
        String id;
        try {
            id = find(connector(new AccountWorkItemEntityResolverConnector(), "wc-account-item.xml"), "Work item (\\d+) stored");
        } finally {
            System.clearProperty("account");
        }
        // Whitespace is stripped so that the contains checks below match element sequences
        // regardless of how the XML is formatted.
        String xml = query("SELECT xml_data FROM ap_data_collection WHERE work_item_id=" + id).replaceAll("\\s", "");
        // The contact with role Contact must receive the account's id CNT-2.
        assertTrue(xml, xml.contains("<Surname>Alvarez</Surname></PersonName></NameInfo></GeneralPartyInfo><MiscPartyInfo><MiscPartyRoleCd>Contact</MiscPartyRoleCd></MiscPartyInfo><ItemIdInfo><ExternalSystemId>CNT-2</ExternalSystemId>"));
        // Locations are told apart by postal code: two of them get LOC-1 and LOC-2, and the third
        // is left with an empty ItemIdInfo.
        assertTrue(xml, xml.contains("60201</PostalCode></Addr><ItemIdInfo><ExternalSystemId>LOC-1<"));
        assertTrue(xml, xml.contains("60601</PostalCode></Addr><ItemIdInfo><ExternalSystemId>LOC-2<"));
        assertTrue(xml, xml.contains("61602</PostalCode></Addr><ItemIdInfo/></Location>"));

        // the same contact with an address the account's has not and an outdated id: matched by name
        String sample = new String(Files.readAllBytes(Paths.get(WorkItemsTestSupport.DIR + "wc-account-item.xml")), StandardCharsets.UTF_8);
        // The variant is written to a temporary file because the connector takes a file path as
        // its argument.
        File moved = File.createTempFile("moved", ".xml");
        moved.deleteOnExit();
        // Gives the contact an address that the account's contact lacks, and an outdated id CNT-9.
        Files.write(moved.toPath(), sample.replace("</NameInfo></GeneralPartyInfo>", "</NameInfo><Addr><City>Peoria</City></Addr></GeneralPartyInfo>")
            .replace("</MiscPartyInfo>", "</MiscPartyInfo><ItemIdInfo><ExternalSystemId>CNT-9</ExternalSystemId></ItemIdInfo>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("account", "900001");
        try {
            id = find(WorkItemsTestSupport.printed(() -> WorkItemHost.connector(new AccountWorkItemEntityResolverConnector(),
                new String[] {moved.getPath()})), "Work item (\\d+) stored");
        } finally {
            System.clearProperty("account");
        }
        xml = query("SELECT xml_data FROM ap_data_collection WHERE work_item_id=" + id).replaceAll("\\s", "");
        // The contact must still be matched, and its id replaced with CNT-2.
        assertTrue(xml, xml.contains("<MiscPartyRoleCd>Contact</MiscPartyRoleCd></MiscPartyInfo><ItemIdInfo><ExternalSystemId>CNT-2</ExternalSystemId>"));
    }

    @Test
    public void changePolicyStatusSetsTheStatusOfAKnownSubmissionOnly() throws Exception {
        String rated = connector(new SubmissionConnectorManager(), "wc-submission.xml", "rate.xml");
        String id = find(rated, "Work item (\\d+) stored");
        String job = find(rated, "externalId=(JOB-\\d+)");
        String envelope = new String(Files.readAllBytes(Paths.get(WorkItemsTestSupport.DIR + "change-status.xml")), StandardCharsets.UTF_8);
        // The envelope's JOB-1 is replaced with the real submission number so that the status
        // change reaches this item.
        String reply = post(envelope.replace("JOB-1", job));
        assertTrue(reply, reply.contains("<ns:parameter xmlns:ns=\"http://integration.example/application/integration/v100/\"/>"));
        // After the sample envelope, which carries BIND, the item's status code must be 8.
        assertEquals("8", query("SELECT status_code FROM work_item WHERE work_item_id=" + id));
        // An unknown submission number with DECLINE must change nothing, so afterwards no work
        // item may have status code 7.
        post(envelope.replace("JOB-1", "JOB-UNKNOWN").replace("BIND", "DECLINE"));
        assertEquals("0", query("SELECT COUNT(*) FROM work_item WHERE status_code=7"));
    }

    /** Posts the envelope to the SOAP endpoint as the web container does, with the caller's profile set. */
    private static String post(String envelope) throws Exception {
        // Posted to /ws with the SOAP 1.2 content type application/soap+xml.
        WebCall call = new WebCall("/ws", "application/soap+xml; charset=utf-8", envelope, Map.of());
        call.attributes.put("SECURITY_PROFILE_ID", HostLists.profile());
        // No filter is run, so the profile attribute set above is the only login data the servlet
        // sees.
        return call.run(null, null, new SOAPEndpointServlet()).text();
    }
}
