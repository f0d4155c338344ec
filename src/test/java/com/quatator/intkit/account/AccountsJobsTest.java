/*
 * Runs account scenarios end to end against the database. Host command entry points create, edit,
 * merge, move and remove accounts and run connectors on work items, and the SOAP account
 * synchronisation endpoint is driven through WebCall. Outcomes are read either from printed output
 * scanned with regular expressions by find, or straight from tables such as external_relation,
 * ext_account, work_item and ap_data_collection via query. Tests change shared AppProperties
 * switches and the account system property, and an @After step sets them back so each test starts
 * with the kits off and no account selected.
 */
package com.quatator.intkit.account;

import static com.quatator.intkit.job.WorkItemsTestSupport.find;
import static com.quatator.intkit.job.WorkItemsTestSupport.printed;
import static com.quatator.intkit.job.WorkItemsTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatator.host.HostAccounts;
import com.quatator.host.WorkItemHost;
import com.quatator.host.HostLists;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.WebCall;
import com.quatator.intkit.commlauto.DataprefillConnectorManager;
import com.quatator.intkit.core.workitem.IntegrationWorkItem;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.intkit.job.WorkItemsTestSupport;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.ws.soap.SOAPEndpointServlet;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * A1-A11 from their starts: HostExample account / connector (HostAccounts, WorkItemHost) and the SOAP endpoint, on the
 * samples in src/test/resources/accounts; plus the rules they rest on (change marks, add-mode location, risk gate).
 */
public class AccountsJobsTest {

    private static final String DIR = "src/test/resources/accounts/";

    @After
    public void settingsBack() {
        // Runs after every test, passed or failed, because AppProperties is reached statically and
        // its values outlive a single test.
        AppProperties.getAppProperties().setProperty("ACCOUNT.enable_integration_kits", "false");
        AppProperties.getAppProperties().setProperty("CA_PREFILL.enable_integration_kits", "false");
        AppProperties.getAppProperties().setProperty("host_user", null);
        // lobItem passes the account through this system property, so clearing it stops a later
        // connector run from attaching to a stale account.
        System.clearProperty("account");
    }

    private static String account(String... args) throws Exception {
        // Runs HostAccounts.account with the arguments and returns what it printed.
        return printed(() -> HostAccounts.account(args));
    }

    /** Creates an account from the sample; returns {internal id, external id}. */
    private static String[] create() throws Exception {
        String out = account("create", DIR + "account-new.xml");
        // Output containing "Account 42 " and "'A': ACC-7" gives {"42", "ACC-7"}.
        return new String[] {find(out, "Account (\\d+) "), find(out, "'A': (ACC-\\d+)")};
    }

    private static String lobItem(String accountId, Object connector) throws Exception {
        // The connector picks up the account from the "account" system property, not from its
        // arguments.
        System.setProperty("account", accountId);
        return printed(() -> WorkItemHost.connector((com.quatator.connector.impl.ConnectorManager) connector,
                new String[] {DIR + "autob-workitem.xml"}));
    }

    @Test
    public void savedAccountIsAddedThenUpdatedWithChangeMarksThenRemoved() throws Exception {
        String[] acc = create();
        // The new account's internal id must map to its external ACC- id under relation type 'A'.
        assertEquals(acc[1], query("SELECT external_id FROM external_relation WHERE relation_type='A' AND internal_id=" + acc[0]));
        assertTrue(query("SELECT xml_data FROM ap_data_collection WHERE work_item_id=" + acc[0]).contains("<ExternalSystemId>CNT-"));
        account("persist", acc[0], DIR + "account-edit.xml");
        String sent = query("SELECT last_request FROM ext_account WHERE external_id='" + acc[1] + "'");
        // After the edit, the request sent for the account must mark the changed party and phone
        // as UPDATE and the dropped location as DELETE, and must give EmailInfo no action at all.
        assertTrue(sent, sent.contains("<acord:MiscParty action=\"UPDATE\">") && sent.contains("<acord:PhoneInfo action=\"UPDATE\">")
                && sent.contains("<acord:Location action=\"DELETE\">") && !sent.contains("EmailInfo action"));
        assertFalse(query("SELECT account_xml FROM ext_account WHERE external_id='" + acc[1] + "'").contains("Wacker"));
        assertTrue(account("read", acc[0]).contains("external id on the account: " + acc[1]));
        account("deactivate", acc[0]);
        // Deactivating leaves the external account in status REMOVED.
        assertEquals("REMOVED", query("SELECT status FROM ext_account WHERE external_id='" + acc[1] + "'"));
        String[] other = create();
        // A second account goes through remove: the output reports INACTIVE and the external
        // record is also REMOVED.
        assertTrue(account("remove", other[0]).contains("status INACTIVE"));
        assertEquals("REMOVED", query("SELECT status FROM ext_account WHERE external_id='" + other[1] + "'"));
    }

    @Test
    public void accountFromAnUploadedItemLeavesLaterAccountsOfTheManagerToThePolicySystem() throws Exception {
        TestStart.start();
        ISecurityProfile profile = HostLists.profile();
        Transaction transaction = TransactionDefinitionManager.getTransaction("account");
        IntegrationWorkItem uploaded = new IntegrationWorkItem();
        uploaded.setUploadFlag(true);
        // The anonymous subclass makes the first account appear to come from a work item flagged
        // as uploaded.
        WorkItemCreateInfo info = new WorkItemCreateInfo(profile, transaction) {
            @Override
            public IWorkItem getSourceWorkItem() {
                return uploaded;
            }
        };
        IntegrationAccountManager accounts = (IntegrationAccountManager) WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        IWorkItem later;
        try {
            // Only the first create receives the WORK_ITEM_CREATE_INFO entry; the second passes a
            // null map and different flags.
            accounts.createWorkItem(dra.getConnection(false), HostLists.readData(DIR + "account-new.xml"), transaction,
                profile.getSubject().getId(), new Id(-1), true, true, profile, Map.of("WORK_ITEM_CREATE_INFO", info));
            later = accounts.createWorkItem(dra.getConnection(false), HostLists.readData(DIR + "account-new.xml"), transaction,
                profile.getSubject().getId(), new Id(-1), false, true, profile, null);
            dra.commit(this);
        } finally {
            // Closing in finally releases the connection even when a create fails before commit.
            dra.closeDatabaseResources(this);
        }
        // String.valueOf turns a missing row (query returns null) into "null", so the assertion
        // fails cleanly instead of throwing.
        assertTrue(String.valueOf(query("SELECT external_id FROM external_relation WHERE relation_type='A' AND internal_id="
            + later.getWorkItemId())).startsWith("ACC-"));
    }

    @Test
    public void wholeDocumentManagerLeavesOutTheHoldersOwnLocationOnAdd() throws Exception {
        String manager = "workitem.ACCOUNT.manager_classname";
        // The account manager class is switched for this one create and restored in finally, so
        // later tests use DCIntegrationAccountManager again.
        AppProperties.getAppProperties().setProperty(manager, GWIntegrationAccountManager.class.getName());
        String out;
        try {
            out = account("create", DIR + "account-new.xml");
        } finally {
            AppProperties.getAppProperties().setProperty(manager, DCIntegrationAccountManager.class.getName());
        }
        String held = query("SELECT account_xml FROM ext_account WHERE external_id='" + find(out, "'A': (ACC-\\d+)") + "'");
        assertTrue(held, held.contains("Wacker"));
        // The limit of -1 keeps trailing empty pieces, so pieces minus one counts every
        // occurrence, even one at the very end: "a55 Main Stb55 Main St" splits into 3 pieces,
        // giving 2.
        assertEquals(held, 1, held.split("55 Main St", -1).length - 1);
    }

    @Test
    public void mergeKeepsThePolicySystemsMergedAccountAndMovesTheWorkItems() throws Exception {
        String[] source = create();
        String[] target = create();
        // A work item is stored on the source account first, so the merge has one to move.
        String item = find(lobItem(source[0], new RiskReservationConnectorManager()), "Work item (\\d+) stored");
        String out = account("merge", source[0], target[0]);
        assertTrue(out, out.contains("Work items of the account: " + item));
        // After the merge the source's work item row and its external relation are gone, and its
        // external record reads MERGED.
        assertEquals("0", query("SELECT COUNT(*) FROM work_item WHERE work_item_id=" + source[0]));
        assertNull(query("SELECT external_id FROM external_relation WHERE internal_id=" + source[0]));
        assertEquals("MERGED", query("SELECT status FROM ext_account WHERE external_id='" + source[1] + "'"));
        // One ACCOUNT_MERGE audit event is expected for each of the two accounts.
        assertEquals("2", query("SELECT COUNT(*) FROM audit_event WHERE event_type='ACCOUNT_MERGE' AND work_item_id IN ('"
                + source[0] + "','" + target[0] + "')"));
        // the source's contacts come over without the holder role, so they get NamedInsured; roster order: holder first
        String merged = query("SELECT xml_data FROM ap_data_collection WHERE work_item_id=" + target[0]);
        // Counts the opening tags written as "<MiscParty " in the merged XML.
        assertEquals(4, merged.split("<MiscParty ").length - 1);
        assertTrue(merged, merged.contains("NamedInsured") && merged.indexOf("AccountHolder") < merged.indexOf("NamedInsured"));
    }

    @Test
    public void movedWorkItemsArePointedAtTheOtherAccountAndThePolicySystemIsTold() throws Exception {
        String[] from = create();
        String[] to = create();
        String item = find(lobItem(from[0], new RiskReservationConnectorManager()), "Work item (\\d+) stored");
        // A 'W' relation ties the work item to policy JOB-MOVE-<id>, so the move has a policy
        // whose account it must report.
        WorkItemsTestSupport.update("INSERT INTO external_relation VALUES ('W', " + item + ", 'JOB-MOVE-" + item + "')");
        account("move", from[0], to[0], item);
        assertEquals(to[0], query("SELECT related_account_id FROM work_item WHERE work_item_id=" + item));
        // The policy's account external id must now be the target account's.
        assertEquals(to[1], query("SELECT account_external_id FROM ext_policy WHERE policy_id='JOB-MOVE-" + item + "'"));
    }

    @Test
    public void soapSynchronisesMergesTransfersAndRemovesAccounts() throws Exception {
        TestStart.start();
        AppProperties.getAppProperties().setProperty("host_user", "sync1");
        String fault = post("synchAccount", "synch-account-noid.xml");
        // The envelope without an external id must come back as a SOAP fault with a Sender code.
        assertTrue(fault, fault.contains("Sender") && fault.contains("Missing requisite external id"));
        assertTrue(post("synchAccount", "synch-account.xml").contains("PC-1001-C2"));
        String pc1001 = query("SELECT internal_id FROM external_relation WHERE relation_type='A' AND external_id='PC-1001'");
        assertTrue(post("synchAccount", "synch-account.xml").contains("Lakeshore Freight LLC"));
        // Synchronising the same envelope twice keeps a single relation row for PC-1001 and
        // updates the entity name in place.
        assertEquals("1", query("SELECT COUNT(*) FROM external_relation WHERE external_id='PC-1001'"));
        assertEquals("Lakeshore Freight LLC", query("SELECT entity_name FROM work_item WHERE work_item_id=" + pc1001));
        post("synchAccount", "synch-account-2.xml");
        String pc1002 = query("SELECT internal_id FROM external_relation WHERE relation_type='A' AND external_id='PC-1002'");
        String item = find(lobItem(pc1002, new RiskReservationConnectorManager()), "Work item (\\d+) stored");
        WorkItemsTestSupport.update("INSERT INTO external_relation VALUES ('W', " + item + ", 'JOB-T" + item + "')");
        // The replace pair swaps JOB-1 in the sample for this work item's policy id, so that item
        // is the one transferred.
        post("transferPolicies", "transfer-policies.xml", "JOB-1", "JOB-T" + item);
        assertEquals(pc1001, query("SELECT related_account_id FROM work_item WHERE work_item_id=" + item));
        post("removeAccount", "remove-account.xml");
        // After removeAccount, the PC-1002 work item carries status code 10.
        assertEquals("10", query("SELECT status_code FROM work_item WHERE work_item_id=" + pc1002));
        post("synchAccount", "synch-account-2.xml");
        // The relation is read again after re-synchronising, since the removed account's id may no
        // longer be the current one.
        String again = query("SELECT internal_id FROM external_relation WHERE relation_type='A' AND external_id='PC-1002'");
        assertTrue(post("mergeAccounts", "merge-accounts.xml").contains("PC-1001"));
        // After mergeAccounts the re-synchronised account's work item no longer exists.
        assertEquals("0", query("SELECT COUNT(*) FROM work_item WHERE work_item_id=" + again));
    }

    @Test
    public void riskHeldByAnotherProducerIsRefusedOnlyWhenTheKitIsOn() throws Exception {
        TestStart.start();
        AppProperties.getAppProperties().setProperty("host_user", "sync1");
        post("synchAccount", "synch-account.xml");
        String pc1001 = query("SELECT internal_id FROM external_relation WHERE relation_type='A' AND external_id='PC-1001'");
        // With the account kit off, the reservation check reports its conditions as not met.
        assertTrue(lobItem(pc1001, new RiskReservationConnectorManager()).contains("Outcome: CONDITIONS_NOT_MET"));
        AppProperties.getAppProperties().setProperty("ACCOUNT.enable_integration_kits", "true");
        String out = lobItem(pc1001, new RiskReservationConnectorManager());
        // With the kit on, the same item meets the conditions and the message names the account
        // and its A<id>.
        assertTrue(out, out.contains("Outcome: CONDITIONS_MET")
                && out.contains("A Commercial Auto risk is already reserved on account Lakeshore Freight LLC (A" + pc1001 + ")"));
        System.clearProperty("account");
        // With no account selected, the check is not met even with the kit on.
        String noAccount = printed(() -> WorkItemHost.connector(new RiskReservationConnectorManager(), new String[] {DIR + "autob-workitem.xml"}));
        assertTrue(noAccount, noAccount.contains("Outcome: CONDITIONS_NOT_MET"));
    }

    @Test
    public void prefillBringsTheVehiclesOfEachLocationOnce() throws Exception {
        AppProperties.getAppProperties().setProperty("CA_PREFILL.enable_integration_kits", "true");
        String first = printed(() -> WorkItemHost.connector(new DataprefillConnectorManager(), new String[] {DIR + "autob-workitem.xml"}));
        String id = find(first, "Work item (\\d+) stored");
        // The first prefill run yields three vehicles, two of them marked dataprefilled, and the
        // vehicle page is recorded as visited.
        assertEquals(3, first.split("<CommlVeh ").length - 1);
        assertEquals(2, first.split("dataprefilled=\"true\"").length - 1);
        assertEquals("visited", query("SELECT status_text FROM menu_page_status WHERE page_id='vehicle' AND work_item_id=" + id));
        String second = printed(() -> WorkItemHost.connector(new DataprefillConnectorManager(), new String[] {id}));
        // Running again on the stored item by its id still gives three vehicles, so a second run
        // adds none.
        assertEquals(3, second.split("<CommlVeh ").length - 1);
    }

    /** Posts a sample envelope to the SOAP endpoint with the operation as SOAPAction, as the web container does. */
    private static String post(String action, String sample, String... replace) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(DIR + sample)), StandardCharsets.UTF_8);
        // Arguments are applied as (old, new) pairs; a lone trailing argument is ignored because i
        // + 1 must stay below the length.
        for (int i = 0; i + 1 < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        WebCall call = new WebCall("/ws/AccountSynchronizationService",
                "application/soap+xml; charset=utf-8; action=\"" + action + "\"", text, Map.of());
        // No filter runs, so the profile attribute a filter would set is placed on the request
        // directly.
        call.attributes.put("SECURITY_PROFILE_ID", HostLists.profile());
        // With a null filter the chain runs the servlet directly, and the manager init value is
        // null.
        return call.run(null, null, new SOAPEndpointServlet()).text();
    }
}
