/*
 * Drives SubmissionConnectorManager through the support helper connector(). The helper takes a
 * work item sample or a stored id, an operation sample and an optional status, and returns the
 * printed output that the tests search. Evaluate and rate outcomes are checked in that text, and
 * attachment and relation rows through SQL. createMessages, the severity filter in
 * transferMessagesToMessageMap, and the page validator run through WorkItemHost.validate are
 * called directly.
 */
package com.quatator.intkit.job;

import static com.quatator.intkit.job.WorkItemsTestSupport.connector;
import static com.quatator.intkit.job.WorkItemsTestSupport.find;
import static com.quatator.intkit.job.WorkItemsTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.connector.MessageMap;
import com.quatator.host.WorkItemHost;
import com.quatator.intkit.TestStart;
import com.quatator.service.ServiceException;
import com.quatator.security.http.SecureHttpRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * W7 (evaluate, rate, submit, page validator) and W1 (the 'W' row written on save), with the severity filter and
 * the message pattern they rest on.
 */
public class SubmissionConnectorManagerTest {

    @Test
    public void evaluateGivesFilteredMessagesAndAnErrorFailsTheConditions() throws Exception {
        String good = connector(new SubmissionConnectorManager(), "wc-submission.xml", "evaluate.xml");
        assertTrue(good, good.contains("Outcome: CONDITIONS_MET"));
        assertTrue(good, good.contains("warning [Location]: A location postal code is missing"));
        // info is not in the shipped filter (warning,error,system)
        assertFalse(good, good.contains("rated at the standard rate"));
        String bad = connector(new SubmissionConnectorManager(), "wc-no-line.xml", "evaluate.xml");
        assertTrue(bad, bad.contains("Outcome: CONDITIONS_NOT_MET"));
        // Without a line of business, the missing section comes back as an error, and that error
        // turns the outcome into CONDITIONS_NOT_MET.
        assertTrue(bad, bad.contains("error [LineBusiness]: A line of business section is required."));
    }

    @Test
    public void rateStoresNumbersAndSubmitSendsAttachmentsUnderTheSameSubmission() throws Exception {
        String rated = connector(new SubmissionConnectorManager(), "wc-submission.xml", "rate.xml");
        String id = find(rated, "Work item (\\d+) stored");
        // The pattern requires premium 10200.00 and a POL number before the JOB id, so the format
        // of the rate output is checked along with the id capture.
        String job = find(rated, "premium=10200.00 policyNumber=POL-\\d+ externalId=(JOB-\\d+)");
        // Rating alone already writes the 'W' relation from the submission number to this work
        // item id.
        assertEquals(id, query("SELECT internal_id FROM external_relation WHERE relation_type='W' AND external_id='" + job + "'"));
        // a second attachment of the same name, from another folder
        File other = new File(Files.createTempDirectory("other").toFile(), "loss-runs.txt");
        other.deleteOnExit();
        Files.write(other.toPath(), "other loss runs".getBytes(StandardCharsets.UTF_8));
        // Two attachments with the same file name are listed comma-separated in the property. The
        // property is cleared in finally, so later connector runs send no attachments.
        System.setProperty("attachments", WorkItemsTestSupport.DIR + "loss-runs.txt," + other);
        try {
            String submitted = connector(new SubmissionConnectorManager(), id, "submit.xml", "SUBMIT");
            assertTrue(submitted, submitted.contains("status=SUBMIT premium=10200.00"));
            assertTrue(submitted, submitted.contains("Policy system " + job + ": status=SUBMIT premium=10200.00 attachments=2"));
        } finally {
            System.clearProperty("attachments");
        }
        // each keeps its own content
        assertEquals("2", query("SELECT COUNT(DISTINCT CAST(content AS VARBINARY)) FROM ps_attachment WHERE submission_number='" + job + "'"));
        // the attachment keeps its date (getTimestamp), not 1 January 1970
        assertNotEquals("1970", query("SELECT YEAR(date_modified) FROM ps_attachment WHERE submission_number='" + job + "'"));
        // W1 delete: the 'W' row goes with the item
        WorkItemsTestSupport.printed(() -> WorkItemHost.delete(id));
        assertEquals("0", query("SELECT COUNT(*) FROM external_relation WHERE internal_id=" + id));
    }

    @Test
    public void aFailedAttachmentRowLeavesNoCacheFileAndNoOpenConnection() throws Exception {
        // The attachment is set only for the rate run, so the item stores one dated file row.
        System.setProperty("attachments", WorkItemsTestSupport.DIR + "loss-runs.txt");
        String rated;
        try {
            rated = connector(new SubmissionConnectorManager(), "wc-submission.xml", "rate.xml");
        } finally {
            System.clearProperty("attachments");
        }
        String id = find(rated, "Work item (\\d+) stored");
        // a later row without its date
        WorkItemsTestSupport.update("INSERT INTO fileAttachment (work_item_id, fileName, fileImage) VALUES (" + id + ", 'undated.txt', X'31')");
        // Comparing the session count before and after shows whether the failed submit left a
        // database connection open.
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        String before = query(sessions);
        try {
            connector(new SubmissionConnectorManager(), id, "submit.xml", "SUBMIT");
        } catch (NullPointerException undated) {
            // the row without a date stops the submit
        }
        // The cached copy, named WI followed by the id and the file name, must be gone after the
        // failure.
        assertFalse(new File(SecureHttpRequest.getCacheDirectory().getDirectory(), "WI" + id + "loss-runs.txt").exists());
        assertEquals(before, query(sessions));
    }

    @Test
    public void refusedRateBecomesErrorMessagesByThePattern() throws Exception {
        String refused = connector(new SubmissionConnectorManager(), "wc-no-line.xml", "rate.xml");
        assertTrue(refused, refused.contains("Outcome: CONDITIONS_NOT_MET"));
        String error = "Message: error [com.quatator.service.ServiceException]: error: A line of business section is required.";
        // Splitting on the quoted text with limit -1 gives one more piece than there are matches,
        // so length minus 1 counts the occurrences. For example, "x E y" split on E gives 2
        // pieces, which means 1 match.
        assertEquals(refused, 1, refused.split(java.util.regex.Pattern.quote(error), -1).length - 1);
        // From this text, the single message keeps only the 'error:' clauses and drops the leading
        // 'refused: ' and the trailing ' and more'.
        Messages messages = new SubmissionConnectorManager().createMessages(
            new ServiceException("refused: error: no rate (class 8810). error: no state. and more"));
        assertEquals(1, messages.getMessage().size());
        assertEquals("error: no rate (class 8810). error: no state.", messages.getMessage().get(0).getText());
        // Text without any 'error:' clause is kept whole as one message.
        assertEquals("no error text", new SubmissionConnectorManager().createMessages(new ServiceException("no error text"))
            .getMessage().get(0).getText());
    }

    @Test
    public void severityFilterKeepsConfiguredLevelsButCountsEveryError() throws Exception {
        TestStart.start();
        Messages messages = new Messages();
        messages.addMessage(new Messages.Message("Info", "a", "i"));
        messages.addMessage(new Messages.Message("Warning", "b", "w"));
        messages.addMessage(new Messages.Message("Error", "c", "e"));
        messages.addMessage(new Messages.Message("Error", "d", "e"));
        messages.removeDuplicates();
        MessageMap map = new MessageMap();
        // After removeDuplicates, the transfer must return 1 and put 2 results in the map, none of
        // them of type info.
        assertEquals(1, new SubmissionConnectorManager().transferMessagesToMessageMap(messages, map));
        assertEquals(2, map.getResults().size());
        assertEquals(0, map.getResultsByType("info").size());
    }

    @Test
    public void asPageValidatorErrorsBecomeValidationResults() throws Exception {
        String bad = WorkItemsTestSupport.printed(() -> WorkItemHost.validate(new SubmissionConnectorManager(),
            new String[] {WorkItemsTestSupport.DIR + "wc-no-line.xml", WorkItemsTestSupport.DIR + "evaluate.xml"}));
        // The expected text pins the count line and the single result line together, so the
        // required-section error must be the only validation result.
        assertTrue(bad, bad.contains("Validation results: 1\nValidation result: A line of business section is required."));
    }
}
