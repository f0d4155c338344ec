/*
 * Exercises the work item commands on items created through the shared support helpers.
 * submitted() runs the submission connector with the submit sample and status SUBMIT, then returns
 * the stored id and the JOB number, both read from the printed output. Tests edit the stored XML
 * with SQL, run a command on the id through command(), and check both the printed text and the
 * rows in ap_data_collection, work_item, external_relation and ps_submission. The last test checks
 * isSubmitted alone, without the database.
 */
package com.quatator.intkit.core.workitem;

import static com.quatator.intkit.job.WorkItemsTestSupport.command;
import static com.quatator.intkit.job.WorkItemsTestSupport.connector;
import static com.quatator.intkit.job.WorkItemsTestSupport.find;
import static com.quatator.intkit.job.WorkItemsTestSupport.query;
import static com.quatator.intkit.job.WorkItemsTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatator.intkit.core.workitem.commandimpl.CommandCopyImpl;
import com.quatator.intkit.core.workitem.commandimpl.CommandRequoteImpl;
import com.quatator.intkit.core.workitem.commandimpl.CommandWithdrawImpl;
import com.quatator.intkit.job.SubmissionConnectorManager;
import com.quatator.workitem.impl.WorkItemStatus;

import org.junit.Test;

/**
 * W2-W5: launch, copy, withdraw and requote of a submitted work item and of one never submitted; the rules they rest
 * on (isSubmitted, the relation look-up both ways).
 */
public class WorkItemCommandsTest {

    /** @return {id, submission number} of a work item rated and submitted (status SUBMIT) */
    private static String[] submitted() throws Exception {
        // Both the item id and the submission number are scraped from the printed text, so a
        // change in that output format breaks every test that calls this.
        String text = connector(new SubmissionConnectorManager(), "wc-submission.xml", "submit.xml", "SUBMIT");
        return new String[] {find(text, "Work item (\\d+) stored"), find(text, "externalId=(JOB-\\d+)")};
    }

    private static String name(String id) throws Exception {
        // Returns the first run of text in the stored XML that starts with the name prefix and
        // ends before the next '<'. Tests use it to see whether a local edit survived.
        return query("SELECT REGEXP_SUBSTR(xml_data, 'Acme[^<]*') FROM ap_data_collection WHERE work_item_id=" + id);
    }

    @Test
    public void launchAndCopyRefreshTheSubmittedItemFromThePolicyImage() throws Exception {
        String[] item = submitted();
        // Makes a local edit of the stored name; the launch command must bring the original name
        // back.
        update("UPDATE ap_data_collection SET xml_data=REPLACE(xml_data, 'Acme Tools Inc', 'Acme local edit') WHERE work_item_id=" + item[0]);
        command(new IntegrationWorkItemCommand(), item[0]);
        assertEquals("Acme Tools Inc", name(item[0]));
        // The edit is repeated because the launch above undid it. The copy must then restore the
        // original name in both the source item and the new item.
        update("UPDATE ap_data_collection SET xml_data=REPLACE(xml_data, 'Acme Tools Inc', 'Acme local edit') WHERE work_item_id=" + item[0]);
        // The new item's id is read from the newWorkItemId field of the JSON reply.
        String copy = find(command(new CommandCopyImpl(), item[0]), "newWorkItemId\":\"(\\d+)");
        assertEquals("Acme Tools Inc", name(item[0]));
        assertEquals("Acme Tools Inc", name(copy));
        // WORK.cleanServiceData.xslt took the policy system's numbers out before the copy
        assertNull(query("SELECT REGEXP_SUBSTR(xml_data, 'POL-[0-9]+') FROM ap_data_collection WHERE work_item_id=" + copy));
        // Launching the copy must report INPROGRESS, so the copy does not count as submitted.
        assertEquals("INPROGRESS", find(command(new IntegrationWorkItemCommand(), copy), "status=(\\w+)"));
    }

    @Test
    public void withdrawChangesBothSidesAndRequoteUnlinks() throws Exception {
        String[] withdrawn = submitted();
        String text = command(new CommandWithdrawImpl(), withdrawn[0]);
        assertTrue(text, text.contains("{\"actionResponse\":[{\"outCome\":\"success\"}]}"));
        assertTrue(text, text.contains("status=WITHDRAW"));
        // The withdraw must appear both in the local status and in the policy system's record for
        // the same submission number.
        assertTrue(text, text.contains("Policy system " + withdrawn[1] + ": status=WITHDRAW"));

        // A fresh submitted item is needed, because the first one is now withdrawn.
        String[] requoted = submitted();
        String effective = query("SELECT effective_date FROM work_item WHERE work_item_id=" + requoted[0]);
        text = command(new CommandRequoteImpl(), requoted[0]);
        // the withdraw is dated a minute later; the item keeps its own effective date
        assertEquals(effective, query("SELECT effective_date FROM work_item WHERE work_item_id=" + requoted[0]));
        // Requote keeps the same work item id, opens it in edit mode, sets the status back to
        // INPROGRESS and resets the premium to 0.00.
        assertTrue(text, text.contains("{\"requoteResponse\":[{\"newWorkItemId\":\"" + requoted[0] + "\",\"openMode\":\"editMode\"}]}"));
        assertTrue(text, text.contains("status=INPROGRESS premium=0.00"));
        // The 'W' relation to the submission is removed, while the policy system's submission
        // stays withdrawn.
        assertNull(query("SELECT external_id FROM external_relation WHERE relation_type='W' AND internal_id=" + requoted[0]));
        assertEquals("WITHDRAW", query("SELECT status FROM ps_submission WHERE submission_number='" + requoted[1] + "'"));
    }

    @Test
    public void commandsOnAnItemNeverSubmitted() throws Exception {
        // Only evaluate.xml is run, so this item has no submission number.
        String id = find(connector(new SubmissionConnectorManager(), "wc-submission.xml", "evaluate.xml"), "Work item (\\d+) stored");
        String text = command(new CommandWithdrawImpl(), id);
        // no submission number: the policy system refuses, the local change is rolled back
        assertTrue(text, text.contains("\"outCome\":\"failure\",\"reason\":\"The work item could not be withdrawn.\""));
        assertTrue(text, text.contains("status=INPROGRESS"));
        text = command(new CommandRequoteImpl(), id);
        // On an item that was never submitted, requote leaves the premium null rather than 0.00.
        assertTrue(text, text.contains("status=INPROGRESS premium=null"));
        // Launching an item that was never submitted gives the edit URL for the same id.
        assertTrue(command(new IntegrationWorkItemCommand(), id).contains("Launch URL: DisplayWorkInProgress?action=edit&WORKITEMID=" + id));
    }

    @Test
    public void isSubmittedForEndStatesOnly() {
        IntegrationWorkItem item = new IntegrationWorkItem();
        // Each of these six statuses must count as submitted; the number 3 passed with them is the
        // same for all six.
        for (String status : new String[] {"SUBMIT", "WITHDRAW", "EXPIRE", "NOTTAKEN", "DECLINE", "BIND"}) {
            item.setWorkItemStatus(new WorkItemStatus(3, status));
            assertTrue(status, item.isSubmitted());
        }
        item.setWorkItemStatus(new WorkItemStatus(1, "INPROGRESS"));
        assertFalse(item.isSubmitted());
    }
}
