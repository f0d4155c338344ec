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
        assertTrue(bad, bad.contains("error [LineBusiness]: A line of business section is required."));
    }

    @Test
    public void rateStoresNumbersAndSubmitSendsAttachmentsUnderTheSameSubmission() throws Exception {
        String rated = connector(new SubmissionConnectorManager(), "wc-submission.xml", "rate.xml");
        String id = find(rated, "Work item (\\d+) stored");
        String job = find(rated, "premium=10200.00 policyNumber=POL-\\d+ externalId=(JOB-\\d+)");
        assertEquals(id, query("SELECT internal_id FROM external_relation WHERE relation_type='W' AND external_id='" + job + "'"));
        System.setProperty("attachments", WorkItemsTestSupport.DIR + "loss-runs.txt");
        try {
            String submitted = connector(new SubmissionConnectorManager(), id, "submit.xml", "SUBMIT");
            assertTrue(submitted, submitted.contains("status=SUBMIT premium=10200.00"));
            assertTrue(submitted, submitted.contains("Policy system " + job + ": status=SUBMIT premium=10200.00 attachments=1"));
        } finally {
            System.clearProperty("attachments");
        }
        // the attachment keeps its date (getTimestamp), not 1 January 1970
        assertNotEquals("1970", query("SELECT YEAR(date_modified) FROM ps_attachment WHERE submission_number='" + job + "'"));
        // W1 delete: the 'W' row goes with the item
        WorkItemsTestSupport.printed(() -> WorkItemHost.delete(id));
        assertEquals("0", query("SELECT COUNT(*) FROM external_relation WHERE internal_id=" + id));
    }

    @Test
    public void refusedRateBecomesErrorMessagesByThePattern() throws Exception {
        String refused = connector(new SubmissionConnectorManager(), "wc-no-line.xml", "rate.xml");
        assertTrue(refused, refused.contains("Outcome: CONDITIONS_NOT_MET"));
        String error = "Message: error [com.quatator.service.ServiceException]: error: A line of business section is required.";
        assertEquals(refused, 1, refused.split(java.util.regex.Pattern.quote(error), -1).length - 1);
        Messages messages = new SubmissionConnectorManager().createMessages(
            new ServiceException("refused: error: no rate (class 8810). error: no state. and more"));
        assertEquals(1, messages.getMessage().size());
        assertEquals("error: no rate (class 8810). error: no state.", messages.getMessage().get(0).getText());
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
        assertEquals(1, new SubmissionConnectorManager().transferMessagesToMessageMap(messages, map));
        assertEquals(2, map.getResults().size());
        assertEquals(0, map.getResultsByType("info").size());
    }

    @Test
    public void asPageValidatorErrorsBecomeValidationResults() throws Exception {
        String bad = WorkItemsTestSupport.printed(() -> WorkItemHost.validate(new SubmissionConnectorManager(),
            new String[] {WorkItemsTestSupport.DIR + "wc-no-line.xml", WorkItemsTestSupport.DIR + "evaluate.xml"}));
        assertTrue(bad, bad.contains("Validation results: 1\nValidation result: A line of business section is required."));
    }
}
