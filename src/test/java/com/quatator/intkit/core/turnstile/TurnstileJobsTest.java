/*
 * Drives the forms workflow from its start: multipart uploads to FileUploadServlet, the
 * recognition gateway's callback into SOAPEndpointServlet, and the requestType calls that count,
 * list, sort forms, create work items and accounts, and delete. Class start-up runs
 * TestStart.start and logs agent1 in through IntKitSecurityFilter into the static SESSION, which
 * every later call reuses. Each test works under its own GUID, and the tests check results both in
 * the JSON replies and by counting rows in the database with count. staged uploads two PDFs and
 * then feeds the canned recognition response for that GUID.
 */
package com.quatator.intkit.core.turnstile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.account.model.IAccount;
import com.quatator.database.DatabaseAgent;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.WebCall;
import com.quatator.intkit.core.fileupload.FileUploadServlet;
import com.quatator.intkit.core.security.filter.IntKitSecurityFilter;
import com.quatator.intkit.core.security.soap.SOAPSecurityFilter;
import com.quatator.intkit.core.security.soap.SOAPSecurityProfileManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.ws.soap.SOAPEndpointServlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * T1-T10 from their starts: FileUploadServlet by requestType (as agent1), the gateway callback through the SOAP
 * endpoint, and the page calls readSnippetImage and createAccount.
 */
public class TurnstileJobsTest {

    /**
     * Holds the two PDFs and recognition-response.xml, whose request id demo-forms-1 is replaced
     * by each test's GUID.
     */
    private static final Path DATA = Paths.get("src/test/resources/turnstile");
    /** The session agent1 logged in to through the portal filter; all calls are made in it. */
    private static final Map<String, Object> SESSION = new HashMap<>();
    /**
     * The exact body returned for a refused request; several tests compare replies against it
     * character for character.
     */
    private static final String FAILED = "{\"message\": \"The request can not be processed.\"}";

    @BeforeClass
    public static void start() throws Exception {
        TestStart.start();
        // Logs in with only a PASSWORD parameter, since web already sets uid agent1 and the shared
        // session; the next line checks that a profile was stored in SESSION.
        web(null, null, Map.of("PASSWORD", "agent1pw")).run(new IntKitSecurityFilter(), null, null);
        assertTrue(SESSION.get(SecurityProfileManager.PROFILE_ATTRIBUTE) != null);
    }

    private static WebCall web(String contentType, String text, Map<String, String> parameters) {
        // Every call goes to /FileUploadServlet as agent1 in the shared session, including the
        // gateway callbacks that run the endpoint servlet instead.
        WebCall call = new WebCall("/FileUploadServlet", contentType, text, parameters);
        call.uid = "agent1";
        call.session = SESSION;
        return call;
    }

    /** A multipart post of the GUID field and the files, each sent with the path of the browser's machine. */
    private static WebCall upload(String guid, String... files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed boundary XB must not occur inside the PDF bytes, or the multipart body would
        // split in the wrong places.
        out.writeBytes(("--XB\r\nContent-Disposition: form-data; name=\"GUID\"\r\n\r\n" + guid + "\r\n").getBytes(StandardCharsets.UTF_8));
        for (String file : files) {
            // The filename carries a Windows-style path as a browser would send it; t3 expects the
            // listing to show only the bare names.
            out.writeBytes(("--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\scans\\" + file
                    + "\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.writeBytes(Files.readAllBytes(DATA.resolve(file)));
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.writeBytes("--XB--\r\n".getBytes(StandardCharsets.UTF_8));
        WebCall call = web("multipart/form-data; boundary=XB", null, Map.of());
        // The raw bytes are set after construction, so the text argument of web stays null for
        // uploads.
        call.content = out.toByteArray();
        return call.run(null, null, new FileUploadServlet());
    }

    private static WebCall call(String requestType, String... parameters) throws Exception {
        // requestType goes in first, then the remaining arguments are read as key and value pairs,
        // so callers must pass an even number of them.
        Map<String, String> map = new LinkedHashMap<>(Map.of("requestType", requestType));
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        return web("application/x-www-form-urlencoded", null, map).run(null, null, new FileUploadServlet());
    }

    /** The gateway's callback (recognition-response.xml) for the request id. */
    private static String stage(String guid) throws Exception {
        // Swapping in the GUID makes the callback match the request that was queued under it.
        String envelope = Files.readString(DATA.resolve("recognition-response.xml")).replace("demo-forms-1", guid);
        // Runs the endpoint servlet with no filter in the agent1 session and returns the SOAP
        // reply text for the caller to check.
        return web("text/xml; charset=utf-8", envelope, Map.of()).run(null, null, new SOAPEndpointServlet()).text();
    }

    private static String staged(String guid) throws Exception {
        upload(guid, "acord125.pdf", "acord140.pdf");
        return stage(guid);
    }

    /**
     * Binds the single key, runs the count query and returns the first column of its first row;
     * count(*) always yields one row.
     */
    private static int count(String sql, Object key) throws Exception {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                java.sql.PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setObject(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    public void t1UploadQueuesOneRequestWithBothFilesAndRejectsNonPdf() throws Exception {
        // A good upload answers success, stores one row per file and queues one request with
        // status 2.
        assertEquals("success", new JSONObject(upload("t1", "acord125.pdf", "acord140.pdf").text()).get("message"));
        assertEquals(2, count("SELECT count(*) FROM turnstile_files WHERE queue_guid=?", "t1"));
        assertEquals(1, count("SELECT count(*) FROM turnstile_upload_queue WHERE status=2 AND guid=?", "t1"));
        // Sending the XML file as a PDF part gets the generic failure with status 500 and queues
        // nothing under its GUID.
        WebCall wrong = upload("t1-wrong", "recognition-response.xml");
        assertEquals(500, wrong.status);
        assertEquals(FAILED, wrong.text());
        assertEquals(0, count("SELECT count(*) FROM turnstile_upload_queue WHERE guid=?", "t1-wrong"));
    }

    @Test
    public void t2StagesResponseForKnownRequestOnly() throws Exception {
        // The callback for a known GUID answers with a parameter element and moves the request to
        // status 3 with the message '2 files recognised'.
        assertTrue(staged("t2").contains("parameter"));
        assertEquals(1, count("SELECT count(*) FROM turnstile_upload_queue WHERE status=3 AND message='2 files recognised' AND guid=?", "t2"));
        // A callback for a GUID that was never uploaded is answered with a fault naming the
        // missing queue row.
        assertTrue(stage("t2-unknown").contains("No row in turnstile_upload_queue with guid t2-unknown"));
        // the callback with the files sent as attachments (multipart/related) stages them too
        upload("t2-files", "acord125.pdf");
        // A multipart/related message: the SOAP envelope first, then acord140.pdf as an attachment
        // whose Content-ID is its file name.
        ByteArrayOutputStream related = new ByteArrayOutputStream();
        related.writeBytes(("--RB\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n" + Files.readString(DATA.resolve(
                "recognition-response.xml")).replace("demo-forms-1", "t2-files") + "\r\n--RB\r\nContent-Type: application/pdf\r\n"
                + "Content-ID: acord140.pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        related.writeBytes(Files.readAllBytes(DATA.resolve("acord140.pdf")));
        related.writeBytes("\r\n--RB--\r\n".getBytes(StandardCharsets.UTF_8));
        WebCall callback = web("multipart/related; type=\"text/xml\"; boundary=RB", null, Map.of());
        callback.content = related.toByteArray();
        // Unlike stage, this callback goes through SOAPSecurityFilter with the SOAP profile
        // manager before reaching the endpoint.
        String reply = callback.run(new SOAPSecurityFilter(), SOAPSecurityProfileManager.class.getName(), new SOAPEndpointServlet()).text();
        assertTrue(reply, reply.contains("parameter"));
        // One file from the upload plus the attachment gives two file rows for the GUID.
        assertEquals(2, count("SELECT count(*) FROM turnstile_files WHERE queue_guid=?", "t2-files"));
    }

    @Test
    public void t3ListMergesFilesOfARequestNewestFirstAndCountsThem() throws Exception {
        // Counted before and after because the other tests add requests to the same database; the
        // two new GUIDs raise the count by exactly two.
        int before = new JSONObject(call("count").text()).getInt("count");
        staged("t3-old");
        upload("t3-new", "acord140.pdf");
        assertEquals(before + 2, new JSONObject(call("count").text()).getInt("count"));
        // Newest first: t3-new, uploaded last, is at index 0, and t3-old's two files are merged
        // into one comma-separated fileName.
        JSONArray list = new JSONArray(call("list").text());
        JSONObject newest = list.getJSONObject(0);
        JSONObject old = list.getJSONObject(1);
        assertEquals("t3-new", newest.get("guid"));
        assertEquals("Queued", newest.get("statusDesc"));
        assertEquals("t3-old", old.get("guid"));
        assertEquals("acord125.pdf, acord140.pdf", old.get("fileName"));
        assertEquals("Processed", old.get("statusDesc"));
    }

    @Test
    public void t4SortsFormsIntoProcessedNotSupportedAndNotRecognised() throws Exception {
        staged("t4");
        // The reply sorts the staged response into processed form names, unsupported form names,
        // and the unrecognised page numbers of each file.
        JSONObject forms = new JSONObject(call("forms", "GUID", "t4").text());
        assertEquals("[\"ACORD 125\",\"ACORD 140\"]", forms.get("processed").toString());
        assertEquals("[\"ACORD 137\"]", forms.get("notSupported").toString());
        assertEquals("{\"acord140.pdf\":[1]}", forms.get("notRecognized").toString());
        assertEquals(FAILED, call("forms", "GUID", "t4-unknown").text());
    }

    @Test
    public void t5t6t7WorkItemPerLobWithFilesAndPageImagesOnceEach() throws Exception {
        staged("t5");
        // WORK is not accepted as a line of business, so the call fails with 500.
        WebCall unknownLob = call("createworkitems", "GUID", "t5", "lobs", "WORK");
        assertEquals(500, unknownLob.status);
        // CGL,PROPC is comma-separated, and one work item comes back for each line in that order.
        JSONArray items = new JSONArray(call("createworkitems", "GUID", "t5", "lobs", "CGL,PROPC").text());
        assertEquals(2, items.length());
        assertEquals("Commercial General Liability", items.getJSONObject(0).get("lobDesc"));
        assertEquals("Work item created sucessfully", items.getJSONObject(1).get("message"));
        // Creating work items moves the request on to status 5.
        assertEquals(1, count("SELECT count(*) FROM turnstile_upload_queue WHERE status=5 AND guid=?", "t5"));
        for (int i = 0; i < 2; i++) {
            int workItem = items.getJSONObject(i).getInt("workitemid");
            // Each work item must carry two file attachments of the given length and exactly one
            // snippet image for page 0, not one per file.
            assertEquals(2, count("SELECT count(*) FROM work_item_assistant_file_att WHERE octet_length(file_image)=1346 AND work_item_id=?", workItem));
            assertEquals(1, count("SELECT count(*) FROM snippet_image WHERE page_number=0 AND work_item_id=?", workItem));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Reads page 0 of form acord125 for the first work item as an image; it must be 800 pixels
        // wide and under 1040 high.
        new TurnstileFileManager().readSnippetImage(png, items.getJSONObject(0).getInt("workitemid"), "acord125", 0);
        BufferedImage page = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
        assertEquals(800, page.getWidth());
        assertTrue(page.getHeight() < 1040);
    }

    @Test
    public void t8DeletesFilesOfTheUsersRequestOnly() throws Exception {
        upload("t8", "acord125.pdf");
        // delete answers success and removes the request's file rows.
        assertEquals("success", new JSONObject(call("delete", "GUID", "t8").text()).get("message"));
        assertEquals(0, count("SELECT count(*) FROM turnstile_files WHERE queue_guid=?", "t8"));
        WebCall unknown = call("delete", "GUID", "t8-unknown");
        // A GUID that agent1 has no request for gets a 500 reply.
        assertEquals(500, unknown.status);
    }

    @Test
    public void t9AccountFromResponseThenWorkItemsJoinIt() throws Exception {
        staged("t9");
        // The profile saved in the shared session lets the test call the workflow manager
        // directly, the way the page does.
        ISecurityProfile profile = (ISecurityProfile) SESSION.get(SecurityProfileManager.PROFILE_ATTRIBUTE);
        TurnstileWorkflowManager manager = new TurnstileWorkflowManager();
        IAccount account = manager.createAccount(manager.getTurnstileResponse("t9", profile), "t9", profile);
        // The manager's database resources are released through its resource agent once both calls
        // are done.
        manager.getDatabaseResourceAgent().closeDatabaseResources(manager);
        assertEquals("Company", account.getDataCollection().getFieldValue("BroadLOBCd", ""));
        // With the new account's id, the reply holds two entries: the first carries the entity
        // name from the response and the second the account id.
        JSONArray items = new JSONArray(call("createworkitemsandaccount", "GUID", "t9", "lobs", "CGL",
                "accountId", account.getWorkItemId().asString()).text());
        assertEquals(2, items.length());
        assertEquals("Harbour Bakery Ltd", items.getJSONObject(0).get("entityName"));
        assertEquals(1, count("SELECT count(*) FROM account_index WHERE account_id=?", account.getWorkItemId().intValue()));
        // Without accountId the call is refused with the generic failure.
        assertEquals(FAILED, call("createworkitemsandaccount", "GUID", "t9", "lobs", "CGL").text());
        assertEquals(account.getWorkItemId().intValue(), items.getJSONObject(1).getInt("accountid"));
    }

    @Test
    public void t9AQuoteOrBackslashInTheEntityNameStaysValidJson() throws Exception {
        upload("t9-quote", "acord125.pdf");
        // The entity name in the callback gets XML-escaped quotes and a backslash; the JSON reply
        // must escape both so it parses back to the same text.
        web("text/xml; charset=utf-8", Files.readString(DATA.resolve("recognition-response.xml")).replace("demo-forms-1", "t9-quote")
                .replace("Harbour Bakery Ltd", "Harbour &quot;Bakery&quot; \\ Ltd"), Map.of()).run(null, null, new SOAPEndpointServlet());
        ISecurityProfile profile = (ISecurityProfile) SESSION.get(SecurityProfileManager.PROFILE_ATTRIBUTE);
        TurnstileWorkflowManager manager = new TurnstileWorkflowManager();
        IAccount account = manager.createAccount(manager.getTurnstileResponse("t9-quote", profile), "t9-quote", profile);
        manager.getDatabaseResourceAgent().closeDatabaseResources(manager);
        String reply = call("createworkitemsandaccount", "GUID", "t9-quote", "lobs", "CGL",
                "accountId", account.getWorkItemId().asString()).text();
        assertEquals(reply, "Harbour \"Bakery\" \\ Ltd", new JSONArray(reply).getJSONObject(0).get("entityName"));
    }
}
