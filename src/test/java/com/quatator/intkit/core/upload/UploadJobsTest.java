/*
 * Tests the upload path end to end. A sample import request is read from the resources folder and
 * run through CommonUploadWriter, and the XML reply it returns is parsed back to check the service
 * message, the change list, the validation data and the login URL. The work item id is read from
 * that login URL and passed to the rating simulator through WorkItemHost, whose console output is
 * captured and searched. Other tests drive the validation report marshaller, the transaction
 * resolver factory with a swapped property, and the two security filters through a WebCall that
 * carries no login.
 */
package com.quatator.intkit.core.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.database.DatabaseAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.host.WorkItemHost;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.WebCall;
import com.quatator.intkit.core.upload.realtimerating.RealTimeRatingSimulator;
import com.quatator.intkit.core.upload.resolver.TransactionResolverFactory;
import com.quatator.intkit.core.upload.security.PageSecurityFilter;
import com.quatator.intkit.core.upload.security.UploadSecurityFilter;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.utils.AppProperties;
import com.quatator.xml.XMLOutputterFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** U1-U5: the import reply, the factories and resolver, the rating simulator and the upload filters. */
public class UploadJobsTest {

    /**
     * Relative folder of the request samples, resolved by Paths.get against the working directory.
     */
    private static final String DIR = "src/test/resources/upload/";

    /**
     * Runs once before the first test of the class, and no test calls it again.
     */
    @BeforeClass
    public static void start() {
        TestStart.start();
    }

    /**
     * Reads a sample as UTF-8 text so that tests can edit it with String.replace before importing
     * it.
     */
    private static String request(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(DIR + file)), StandardCharsets.UTF_8);
    }

    /**
     * Passes the request bytes to CommonUploadWriter.process with null for the other two
     * arguments. The returned step data carries the XML reply, the custom data, the login URL and
     * the status messages that the tests check.
     */
    private static AgencyConnectConversionStepData importRequest(String request) throws Exception {
        return new CommonUploadWriter().process(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), null, null);
    }

    /**
     * Parses the reply's output text and returns the InsuranceSvcRs child of its root. JDOM's
     * getChild returns null when that child is absent, so a later getChild call on the result
     * would then throw NullPointerException.
     */
    private static Element message(AgencyConnectConversionStepData reply) throws Exception {
        return new SAXBuilder().build(new StringReader(reply.getOutputStream())).getRootElement().getChild("InsuranceSvcRs");
    }

    /**
     * Takes the first WORKITEM=digits in the login URL and parses the digits; a URL ending in
     * WORKITEM=42 gives 42. The assertion fails the test with a clear result before group(1) can
     * throw when no id is present.
     */
    private static int workItemId(AgencyConnectConversionStepData reply) {
        Matcher matcher = Pattern.compile("WORKITEM=(\\d+)").matcher(reply.getWebAppLoginUrl());
        assertTrue(matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void u1ImportReplyAndU4RatingOfTheStoredWorkItem() throws Exception {
        AgencyConnectConversionStepData reply = importRequest(request("persauto-import.xml"));
        Element service = message(reply);
        assertEquals("PA-0001", service.getChildText("RqUID"));
        Element rs = service.getChild("XMLImportPersAutoRs");
        assertEquals("Success", rs.getChild("MsgStatus").getChildText("MsgStatusCd"));
        String changes = new org.jdom2.output.XMLOutputter().outputString(rs.getChild("MsgStatus"));
        // The change list inside MsgStatus must report the changed additional interest together
        // with its previous value LH, and the added controlling state.
        assertTrue(changes, changes.contains("<PreviousValue>LH</PreviousValue><ChangeDesc>This element PersPolicy[1]/AdditionalInterest[1]"));
        assertTrue(changes, changes.contains("PersPolicy[1]/ControllingStateProvCd[1] was added."));
        assertEquals("PA-2026-17", rs.getChild("PolicySummaryInfo").getChildText("PolicyNumber"));
        assertEquals("1210", rs.getChild("PolicySummaryInfo").getChild("FullTermAmt").getChildText("Amt"));
        // RemarkText must come last among the children of the response element.
        assertEquals("RemarkText", rs.getChildren().get(rs.getChildren().size() - 1).getName());
        assertTrue(reply.getCustomData(), reply.getCustomData().contains("<Validation"));
        int id = workItemId(reply);
        assertTrue(reply.getWebAppLoginUrl(), reply.getWebAppLoginUrl().startsWith(
                "http://localhost:8080/FrontServlet?TRANSACTION_NAME=UPL_PERSAUTO&PAGE_NAME=perspolicy&METHOD=Display"));
        // The reply must carry no input stream after the import.
        assertNull(reply.getInputStream());

        // System.out is swapped for a buffer so the simulator's printed output can be checked. The
        // finally block restores the original stream even when the connector throws, so later
        // tests still print to the console.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The stored work item id is the only argument, which ties this rating run to the item
            // that the import above just stored.
            WorkItemHost.connector(new RealTimeRatingSimulator(), new String[] {String.valueOf(id)});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("info [rating]: Test INFO message"));
        // The (?s) flag lets .* cross line breaks. The printed policy with number PA-2026-17 must
        // be followed by a CurrentTermAmt of 9999.
        assertTrue(text, text.matches("(?s).*<PersPolicy>\\s*<PolicyNumber>PA-2026-17</PolicyNumber>\\s*<CurrentTermAmt>\\s*<Amt>9999</Amt>.*"));
        // Somewhere after a coverage with code UMISP, an amount of two or three digits must
        // follow; 85 or 120 match, 9999 does not.
        assertTrue(text, text.matches("(?s).*<CoverageCd>UMISP</CoverageCd>.*<CurrentTermAmt>\\s*<Amt>\\d{2,3}</Amt>.*"));
    }

    @Test
    public void u1CommentsAreStoredAndAnUnknownUserGetsTheStatusReply() throws Exception {
        // The work comp sample stores a work item, and its comment row is read back by the id
        // taken from the reply's login URL.
        AgencyConnectConversionStepData reply = importRequest(request("workcomp-import.xml"));
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT section_id, entered_by, entered_by_name, comment_text FROM workitem_comment WHERE work_item_id=?")) {
            statement.setInt(1, workItemId(reply));
            ResultSet rs = statement.executeQuery();
            assertTrue(rs.next());
            // Only the first row is checked. The four columns are joined with '|' so that one
            // assertion compares section, entered-by, entered-by name and text together.
            assertEquals("UPL_WORKCOMP_comments|agent1|System|New Location aggregate added for State (IN).",
                    rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
        }
        // The same persauto sample is sent with the user changed from agent1 to agent9. The reply
        // must then be an Error status with the invalid-credentials text instead of an import
        // result.
        Element status = message(importRequest(request("persauto-import.xml").replace(">agent1<", ">agent9<"))).getChild("MsgStatus");
        assertEquals("Error", status.getChildText("MsgStatusCd"));
        assertEquals("The user name or password is not valid.", status.getChild("ExtendedStatus").getChildText("ExtendedStatusDesc"));
    }

    @Test
    public void u1AnErrorInTheStatusMessagesLeavesTheChangeListOut() throws Exception {
        // Inserts a MsgStatus holding one ExtendedStatus with severity 4 directly after the
        // request's RqUID.
        String withError = request("persauto-import.xml").replace("<RqUID>PA-0001</RqUID>", "<RqUID>PA-0001</RqUID><MsgStatus>"
                + "<ExtendedStatus TypeCd=\"4\" SeverityCd=\"4\"><ExtendedStatusDesc>Rater: a &amp; b</ExtendedStatusDesc></ExtendedStatus></MsgStatus>");
        AgencyConnectConversionStepData reply = importRequest(withError);
        Element msgStatus = message(reply).getChild("XMLImportPersAutoRs").getChild("MsgStatus");
        // With that error present, the reply's MsgStatus holds a single child, so no change list
        // is added to it.
        assertEquals(1, msgStatus.getChildren().size());
        // The collected status message must hold the text with &amp; still in its escaped form.
        assertEquals("Rater: a &amp; b", reply.getStatusMessageCollections().getMsgCollection().get(0).getText());
    }

    @Test
    public void u1ValidationReportKeepsAmpersandsAndQuotesOfMessageAndLabel() throws Exception {
        // Builds a one-field page whose label contains an escaped ampersand and quotes. The
        // validation result below is keyed to page p, section s and field f of this page.
        Page page = new Page(new SAXBuilder().build(new StringReader("<page id=\"p\"><pageElement id=\"s\">"
                + "<fieldElement id=\"f\" label=\"Name &amp; &quot;Title&quot;\"/></pageElement></page>")).getRootElement(), null);
        ValidationResults results = new ValidationResults(null, new AggregateDataContainer(page, null, null, null));
        results.addResult(new CompoundKey("UPL_PERSAUTO", "p", "s", "f"), 1, "Smith & Sons <Ltd>", "R1");
        TransactionValidationReport report = new TransactionValidationReport(null);
        report.addResults(results);
        // The report is marshalled, written out as XML and parsed again. The assertions therefore
        // check that the message and the label come back through one escape and unescape round
        // trip unchanged.
        String xml = XMLOutputterFactory.create("", false).outputString(CommonMarshaller.marshall(report));
        Element result = new SAXBuilder().build(new StringReader(xml)).getRootElement().getChild("Result");
        assertEquals("Smith & Sons <Ltd>", result.getChildText("Message"));
        assertEquals("Name & \"Title\"", result.getChildText("Label"));
    }

    @Test
    public void u3ResolverRefusesAnUnknownTargetAndAnUnknownResolverClass() throws Exception {
        try {
            // A request whose root is XMLImportBoatRq has no transaction to resolve to, so an
            // APException naming that root must be raised. Reaching the next line fails the test.
            TransactionResolverFactory.build().getTransaction(new APDataCollection("X", new Document(new Element("XMLImportBoatRq"))));
            throw new AssertionError("no transaction expected");
        } catch (APException e) {
            assertEquals("Unable to find transaction for 'XMLImportBoatRq'", e.getMessage());
        }
        // Sets the resolver class property to a class name that cannot be loaded, so build must
        // fail with a message that names it.
        AppProperties.getAppProperties().setProperty(TransactionResolverFactory.UPLOAD_TRANSACTION_RESOLVER_CLASS_NAME_PROP, "no.such.Resolver");
        try {
            TransactionResolverFactory.build();
            throw new AssertionError("no resolver expected");
        } catch (APException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no.such.Resolver"));
        } finally {
            // Restores the default resolver class in finally, because AppProperties is shared and
            // other tests build resolvers after this one.
            AppProperties.getAppProperties().setProperty(TransactionResolverFactory.UPLOAD_TRANSACTION_RESOLVER_CLASS_NAME_PROP,
                    TransactionResolverFactory.DEFAULT_UPLOAD_TRANSACTION_RESOLVER_CLASS_NAME);
        }
    }

    @Test
    public void u5UploadWithoutLoginGetsTheXmlErrorReply() throws Exception {
        // The persauto request is posted without a login, and the filter must answer with an XML
        // error reply that echoes the request's RqUID.
        WebCall call = call(new UploadSecurityFilter(), request("persauto-import.xml"));
        String body = call.text();
        assertTrue(body, body.contains("<RqUID>PA-0001</RqUID><MsgStatus><MsgStatusCd>Error</MsgStatusCd>"));
        assertTrue(body, body.contains("<ExtendedStatusDesc>No user credentials were sent: log in first.</ExtendedStatusDesc>"));
        assertFalse(call.passed);
    }

    @Test
    public void pageFilterSendsAnExpiredSessionToTheLoginPage() throws Exception {
        // With no body and no session, the page filter forwards to /login.jsp. It stores the
        // requested URL, including its WORKITEM query, as RETURN_TO_PAGE.
        WebCall call = call(new PageSecurityFilter(), null);
        assertEquals("/login.jsp", call.forwardedTo);
        assertEquals("http://localhost/FrontServlet?WORKITEM=7", call.attributes.get("RETURN_TO_PAGE"));
        assertTrue(call.headers.containsKey("AJAX_ERROR_HEADER"));
    }

    /** One request without a login through the filter. */
    private static WebCall call(Filter filter, String body) throws Exception {
        // Every call targets /FrontServlet with no content type, the given body and an empty map.
        // The query is set before run so that the filter sees WORKITEM=7 in the requested URL.
        WebCall call = new WebCall("/FrontServlet", null, body, Map.of());
        call.query = "WORKITEM=7";
        // Runs the filter with null for the other two arguments. The call object is returned so
        // that tests can read its body, forward target, attributes and headers.
        return call.run(filter, null, null);
    }
}
