/*
 * Exercises two parts of the code and checks what they leave behind. First, the loss history
 * prefill connector through WorkItemHost, checking the work item XML, the related account's XML,
 * the ria_loss_history rows and the menu page status. Second, the loss summary manager through
 * HostExample. The account helper stores an account collection with its work_item row. The prefill
 * helper runs the connector on a work item file, passing the account id through the account system
 * property. The xml helper reads a stored collection with all whitespace removed, so assertions
 * can match fragments whatever the formatting. Properties and switches changed by a test are
 * restored in finally blocks.
 */
package com.quatator.intkit.commllines;

import static com.quatator.intkit.job.WorkItemsTestSupport.find;
import static com.quatator.intkit.job.WorkItemsTestSupport.printed;
import static com.quatator.intkit.job.WorkItemsTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.host.HostExample;
import com.quatator.host.WorkItemHost;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.job.WorkItemsTestSupport;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * H1: loss history prefill through HostExample connector (work item, account, ria_loss_history, menu); its gate and
 * duplicate-loss key. H2: an account's loss summaries through HostExample losssummary.
 */
public class LossHistoryTest {

    /**
     * Sample files are read from the source tree, relative to the working directory, not from the
     * classpath.
     */
    private static final String DIR = "src/test/resources/losshist/";

    /** Stores an account work item (id) whose data is the given XML; returns the id. */
    private static String account(int id, String xml) throws Exception {
        // The class has no BeforeClass method, so account starts the environment itself.
        TestStart.start();
        APDataCollection data = new APDataCollection("Account", new org.jdom2.input.SAXBuilder()
            .build(new java.io.StringReader(xml)));
        data.setId(id);
        APDOMDBManager store = new APDOMDBManager();
        // The store is closed in finally even when persist throws.
        try {
            store.persist(data, "test", 5);
        } finally {
            store.close();
        }
        // A work_item row with the same id is inserted next to the stored collection.
        WorkItemsTestSupport.update("INSERT INTO work_item (work_item_id, work_item_type, transaction_id, status_code)"
            + " VALUES (" + id + ", 2, 'account', 9)");
        return String.valueOf(id);
    }

    /** Runs the connector on the work item file (related to the account, if any); returns the new work item id. */
    private static String prefill(String file, String accountId) throws Exception {
        // The account id is passed in the account system property. Clearing it in finally means a
        // later call with null does not see the old id.
        if (accountId != null) {
            System.setProperty("account", accountId);
        }
        try {
            // printed captures what the host writes. The output must report CONDITIONS_MET, and
            // the regex group takes the new id from the "Work item N stored" line.
            String out = printed(() -> WorkItemHost.connector(new LossHistoryDataPrefillConnectorManager(), new String[] {file}));
            assertTrue(out, out.contains("Outcome: CONDITIONS_MET"));
            return find(out, "Work item (\\d+) stored");
        } finally {
            System.clearProperty("account");
        }
    }

    private static String xml(String workItemId) throws Exception {
        // Removing every whitespace character turns pretty-printed XML into one line. That is why
        // the assertions spell fragments with no spaces, such as <LossSummarysaved="true">.
        return query("SELECT xml_data FROM ap_data_collection WHERE work_item_id=" + workItemId).replaceAll("\\s", "");
    }

    private static int count(String text, String part) {
        // With limit -1, trailing empty pieces are kept. For example, "<Loss><Loss>" split on
        // "<Loss>" gives three empty pieces, so the count is 2; the default limit would drop all
        // three. Pattern.quote makes the part a literal rather than a regex.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void prefillAddsLossesToWorkItemAndAccountOnce() throws Exception {
        String account = account(970001, "<Account/>");
        String id = prefill(DIR + "bop-workitem.xml", account);
        String item = xml(id);
        // The sample yields three prefilled entries on the work item, each for BOP on policy
        // CPP-3001. A Loss paid 500 must close the CommlPolicy just before the first Location.
        assertEquals(3, count(item, "dataprefilled=\"true\""));
        assertEquals(3, count(item, "<LOBCd>BOP</LOBCd><PolicyNumber>CPP-3001"));
        assertTrue(item, item.contains("<TotalPaidAmt><Amt>500</Amt></TotalPaidAmt></Loss></CommlPolicy><Location"));
        String accountXml = xml(account);
        // The empty account gains six losses and four loss summaries from the first run.
        assertEquals(6, count(accountXml, "<Loss>"));
        assertEquals(4, count(accountXml, "<LossSummary"));
        assertEquals("1", query("SELECT COUNT(*) FROM ria_loss_history WHERE work_item_id=" + id));
        // A prior policy the vendor cannot find is kept as a business error on the single history
        // row; the run does not fail.
        assertEquals("<MsgStatus><PolicyNotFound>OLD-1</PolicyNotFound></MsgStatus>",
            query("SELECT vendor_business_error FROM ria_loss_history WHERE work_item_id=" + id));
        assertEquals("visited", query("SELECT status_text FROM menu_page_status WHERE page_id='prefillLossHistory' AND work_item_id=" + id));

        // A second run must leave the account XML unchanged, apart from whitespace, because its
        // losses are recognised as duplicates. It still adds a second history row for that
        // account.
        prefill(DIR + "bop-workitem.xml", account);
        assertEquals(accountXml, xml(account));
        assertEquals("2", query("SELECT COUNT(*) FROM ria_loss_history WHERE related_account_id=" + account));
    }

    @Test
    public void accountLossesAreMatchedOnPolicyNumberAndClaimNumber() throws Exception {
        String loss = "<Loss><ItemIdInfo><InsurerId>%s</InsurerId></ItemIdInfo><LOBCd>BOP</LOBCd><PolicyNumber>%s</PolicyNumber>"
            + "<InsurerName>I</InsurerName><ReportingPeriod><EffectiveDt>2023-01-01</EffectiveDt><ExpirationDt>2024-01-01"
            + "</ExpirationDt></ReportingPeriod><TotalPaidAmt><Amt>1</Amt></TotalPaidAmt></Loss>";
        // The account already holds a loss with claim CL-501 on policy CPP-3001, and one with
        // claim CL-502 on another policy.
        String account = account(970002, "<Account>" + String.format(loss, "CL-501", "CPP-3001")
            + String.format(loss, "CL-502", "OTHER-9") + "</Account>");
        // the same prior policy named twice: the vendor returns its losses twice, the account gets them once
        String sample = new String(Files.readAllBytes(Paths.get(DIR + "bop-workitem.xml")), StandardCharsets.UTF_8);
        // prior runs from the first OtherOrPriorPolicy up to the one whose PolicyNumber starts
        // with WC, so writing it twice names the same prior policies twice. Both markers must be
        // present, or substring throws.
        String prior = sample.substring(sample.indexOf("<OtherOrPriorPolicy>"), sample.indexOf("<OtherOrPriorPolicy><PolicyNumber>WC"));
        File twice = File.createTempFile("twice", ".xml");
        twice.deleteOnExit();
        Files.write(twice.toPath(), sample.replace(prior, prior + prior).getBytes(StandardCharsets.UTF_8));
        prefill(twice.getPath(), account);
        String accountXml = xml(account);
        // 2 existing losses + 6 from the vendor − 1 matching CL-501 on both policy and claim
        // number = 7. CL-502 appears twice because the existing one is on a different policy.
        assertEquals(7, count(accountXml, "<Loss>"));
        assertEquals(1, count(accountXml, "<InsurerId>CL-501</InsurerId>"));
        assertEquals(2, count(accountXml, "<InsurerId>CL-502</InsurerId>"));
    }

    @Test
    public void lossWithoutClaimNumberIsAddedToTheAccountOnceOnItsConnection() throws Exception {
        String account = account(970003, "<Account/>");
        // Counting database sessions before and after checks that the two prefills leave no extra
        // connection open.
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        String before = query(sessions);
        String key = "loss_history_integration.data_file";
        // The property points the vendor at a response whose loss has no claim number; it is
        // cleared in finally.
        AppProperties.getAppProperties().setProperty(key, "losshist/loss-no-claim-id.xml");
        try {
            prefill(DIR + "bop-workitem.xml", account);
            prefill(DIR + "bop-workitem.xml", account);
        } finally {
            AppProperties.getAppProperties().setProperty(key, null);
        }
        // Even without a claim number, the two runs leave exactly one loss on the account.
        assertEquals(1, count(xml(account), "<Loss>"));
        assertEquals(before, query(sessions));
    }

    @Test
    public void vendorFaultIsStoredAndChangesNothing() throws Exception {
        // The sample without a prior policy makes the vendor call fail. The work item stays
        // unflagged, the call error is stored, and no menu status is written.
        String id = prefill(DIR + "bop-no-prior.xml", null);
        assertFalse(xml(id).contains("dataprefilled"));
        assertTrue(query("SELECT vendor_ws_call_error FROM ria_loss_history WHERE work_item_id=" + id).startsWith(
            "Loss run request LossRunInqRq names no Policy"));
        assertNull(query("SELECT status_text FROM menu_page_status WHERE work_item_id=" + id));
    }

    @Test
    public void prefillRunsOnlyWhenSwitchedOnForASupportedLobWithUnflaggedLocations() throws Exception {
        String sample = new String(Files.readAllBytes(Paths.get(DIR + "bop-workitem.xml")), StandardCharsets.UTF_8);
        File cgl = File.createTempFile("cgl", ".xml");
        File flagged = File.createTempFile("flagged", ".xml");
        cgl.deleteOnExit();
        flagged.deleteOnExit();
        // The four leading spaces limit the replacement to LOBCd elements at that indentation in
        // the sample.
        Files.write(cgl.toPath(), sample.replace("    <LOBCd>BOP</LOBCd>", "    <LOBCd>CGL</LOBCd>").getBytes(StandardCharsets.UTF_8));
        Files.write(flagged.toPath(), sample.replace("<Location id", "<Location dataprefilled=\"true\" id").getBytes(StandardCharsets.UTF_8));
        String key = "LOSS_HISTORY_DATA_PREFILL.enable_integration_kits";
        AppProperties.getAppProperties().setProperty(key, "false");
        String off;
        try {
            off = prefill(DIR + "bop-workitem.xml", null);
        } finally {
            // The switch is set back to true rather than removed, so the CGL and flagged cases run
            // with prefill on.
            AppProperties.getAppProperties().setProperty(key, "true");
        }
        // Three cases must each leave no Loss and no history row: the switch off, the LOB changed
        // to CGL, and every Location already flagged dataprefilled.
        for (String id : new String[] {off, prefill(cgl.getPath(), null), prefill(flagged.getPath(), null)}) {
            assertFalse(xml(id), xml(id).contains("<Loss"));
            assertEquals("0", query("SELECT COUNT(*) FROM ria_loss_history WHERE work_item_id=" + id));
        }
    }

    @Test
    public void lossSummaryPerLobPolicyAndPeriod() throws Exception {
        String out = printed(() -> HostExample.lossSummary(new LossSummaryManager(), DIR + "account-losses.xml"));
        String xml = out.replaceAll("\\s", "");
        // There are four saved summaries, one per LOB, policy and reporting period, and policy OLD
        // appears nowhere in the output.
        assertEquals(4, count(xml, "<LossSummarysaved=\"true\">"));
        assertFalse(xml.contains("OLD"));
        String period = "<ReportingPeriod><EffectiveDt>%s</EffectiveDt><ExpirationDt>%s</ExpirationDt></ReportingPeriod>";
        // Each expected summary lists claim count, summed paid amount, LOB, period and policy, in
        // that element order. For example, two BOP claims on CPP-3001 in one period sum to 2000.
        String summary = "<LossSummarysaved=\"true\"><NumClaims>%d</NumClaims><TotalPaidAmt><Amt>%d</Amt></TotalPaidAmt><LOBCd>%s</LOBCd>"
            + period + "<PolicyNumber>%s</PolicyNumber>";
        assertTrue(xml, xml.contains(String.format(summary, 2, 2000, "BOP", "2023-01-01", "2024-01-01", "CPP-3001")));
        assertTrue(xml, xml.contains(String.format(summary, 1, 500, "BOP", "2024-01-01", "2025-01-01", "CPP-3001")));
        assertTrue(xml, xml.contains(String.format(summary, 1, 2300, "AUTOB", "2023-01-01", "2024-01-01", "CPP-3001")));
        assertTrue(xml, xml.contains(String.format(summary, 2, 3000, "WORK", "2023-07-01", "2024-07-01", "WC-2002")));
        // CGL losses produce no summary with a reporting period.
        assertFalse(xml.contains("<LOBCd>CGL</LOBCd><ReportingPeriod>"));
    }
}
