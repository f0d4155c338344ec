/*
 * Runs list builders, loaders, correctors, a connector, a view and a page definition provider
 * through the HostLists and WorkItemHost entry points on the sample files, then checks the
 * options, printed text, stored row or page elements they return. TestStart.start runs once before
 * any test, so every hook sees the same started environment. Most option checks go through list,
 * which puts the sample folder in front of each file name and flattens the result through values,
 * so the expected strings are List.toString renderings in the order the hook returned the entries.
 * Tests that need display text or titles call HostLists.list directly.
 */
package com.quatator.intkit.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.view.IView;
import com.quatator.domXML.view.ViewRepository;
import com.quatator.host.HostLists;
import com.quatator.host.WorkItemHost;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.core.data.ExternalOptionsListBuilder;
import com.quatator.intkit.core.data.ProducerCodeListBuilder;
import com.quatator.intkit.core.data.UWCompanyListBuilder;
import com.quatator.intkit.core.product.ExternalProdDefListConnectorManager;
import com.quatator.intkit.core.product.IndustryCodeListBuilder;
import com.quatator.intkit.core.product.LegalEntityBuilder;
import com.quatator.intkit.core.tdp.BaseIKTransactionDefinitionProvider;
import com.quatator.intkit.generalliability.classcode.GeneralLaibilityClassCodeOptionListLoader;
import com.quatator.intkit.job.WorkItemsTestSupport;
import com.quatator.intkit.generalliability.classcode.GeneralLiabilityClassCodeCorrector;
import com.quatator.intkit.generalliability.coverage.GeneralLiabilityBaseCoverageLimitListBuilder;
import com.quatator.intkit.workerscomp.classcode.WorkersCompClassCodeCorrector;
import com.quatator.intkit.workerscomp.classcode.WorkersCompClassCodeOptionListLoader;
import com.quatator.intkit.workerscomp.coverage.WorkersCompDeductibleListBuilder;
import com.quatator.intkit.workerscomp.coverage.WorkersCompDeductibleTypeListBuilder;
import com.quatator.intkit.workerscomp.individuals.TitleRelationshipBuilder;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs L1-L13, each run through the hook HostExample calls, on the sample inputs of src/test/resources/lists. */
public class ListsJobsTest {

    /**
     * A relative folder, so the sample paths are looked up from the working directory the tests
     * run in.
     */
    private static final String DIR = "src/test/resources/lists/";
    /**
     * Full paths of the two sample work items that several jobs read next to their own input.
     */
    private static final String WC = DIR + "wc-workitem.xml";
    private static final String GL = DIR + "gl-workitem.xml";

    @BeforeClass
    public static void start() {
        TestStart.start();
    }

    /**
     * Package-private so ListsRulesTest can reuse it; keeps the list's iteration order, and an
     * empty list gives "[]".
     */
    static List<String> values(OptionList list) {
        List<String> values = new ArrayList<>();
        for (OptionEntry entry : list) {
            values.add(entry.getValue());
        }
        return values;
    }

    /**
     * Each name becomes a full path, e.g. "producer-codes.xml" gives
     * "src/test/resources/lists/producer-codes.xml". The cast to ICustomListBuilder fails with a
     * ClassCastException for any other object.
     */
    private static List<String> list(Object builder, String... files) throws Exception {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = DIR + files[i];
        }
        return values(HostLists.list((com.quatator.customlists.ICustomListBuilder) builder, paths));
    }

    @Test
    public void l1ExternalOptionsFromTheServiceNamedInTheKey() throws Exception {
        assertEquals("[CP, LL, PT]", list(new ExternalOptionsListBuilder(), "external-options.xml").toString());
    }

    /**
     * The same producer sample feeds both builders; get(1) is the second entry, whose display text
     * joins the code and the name with " : ".
     */
    @Test
    public void l2l3ProducerCodesAndUnderwritingCompanies() throws Exception {
        assertEquals("P02 : Downtown Branch", HostLists.list(new ProducerCodeListBuilder(),
                new String[] {DIR + "producer-codes.xml"}).get(1).getDisplayText());
        assertEquals("[U10, U20]", list(new UWCompanyListBuilder(), "producer-codes.xml").toString());
    }

    @Test
    public void l4IndustryCodesOfTheDomain() throws Exception {
        assertEquals("5411 - Grocery Stores", HostLists.list(new IndustryCodeListBuilder(),
                new String[] {DIR + "industry-codes.xml"}).get(0).getDisplayText());
    }

    /**
     * The work item path follows the class code file, and the expected value packs four parts
     * joined by "~" while the title holds only the first one.
     */
    @Test
    public void l5GeneralLiabilityClassCodesCarryCodeIdBasisAndDescription() throws Exception {
        OptionList list = HostLists.list(new GeneralLaibilityClassCodeOptionListLoader(), new String[] {DIR + "gl-classcodes.xml", GL});
        assertEquals("16881~G3~A~Restaurants - with sale of alcoholic beverages", list.get(2).getValue());
        assertEquals("16881", list.get(2).getTitle());
    }

    @Test
    public void l6AggregateLimitsAllowedWithTheOccurrenceLimit() throws Exception {
        // The expected limits are in falling order, so a change in the builder's sort or filter
        // shows up here.
        assertEquals("[10000000, 4000000, 3000000, 2000000]",
                list(new GeneralLiabilityBaseCoverageLimitListBuilder(), "gl-aggregate-limits.xml", "gl-workitem.xml").toString());
    }

    @Test
    public void l7WorkersCompClassCodesFromServiceOrRateClasses() throws Exception {
        assertEquals("[5403~W1~Carpentry, 8810~W2~Clerical office employees, 8810~W3~Clerical telecommuter employees,"
                + " 8868~W4~College professional employees]", list(new WorkersCompClassCodeOptionListLoader(),
                "wc-classcodes.xml", "wc-workitem.xml").toString());
        // Only the first file differs from the call above, yet the list changes and 8810 now comes
        // before 5403, so the order follows the input rather than a sort.
        assertEquals("[8810~W2~Clerical office employees, 5403~W1~Carpentry]",
                list(new WorkersCompClassCodeOptionListLoader(), "wc-rateclasses.xml", "wc-workitem.xml").toString());
    }

    @Test
    public void l8DeductibleTypesAndAmountsOfTheState() throws Exception {
        // Each type value carries a bracketed letter, and the deductible amounts repeat the type
        // they belong to.
        assertEquals("[MED[c], MEDIND[b], IND[d], CL[a]Aggregate]",
                list(new WorkersCompDeductibleTypeListBuilder(), "wc-deductible-types.xml", "wc-workitem.xml").toString());
        assertEquals("[500 MED[c], 1000 MED[c]]",
                list(new WorkersCompDeductibleListBuilder(), "wc-deductibles.xml", "wc-workitem.xml").toString());
    }

    @Test
    public void l9BuildersRemoveEntriesFromTheList() throws Exception {
        assertEquals("[CP, PT]", list(new LegalEntityBuilder(), "legal-entities.xml").toString());
        assertEquals("[CEO, OWN]", list(new TitleRelationshipBuilder(), "titles.xml").toString());
    }

    @Test
    public void l10ConnectorAppendsTheProductDefinitions() throws Exception {
        // The connector prints its result, so System.out is swapped for a buffer and put back in
        // finally, which keeps later tests printing to the console even if the connector throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            WorkItemHost.connector(new ExternalProdDefListConnectorManager(), new String[] {WC});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // The first argument is the failure message, so a failure shows the whole printed output.
        assertTrue(text, text.contains("Outcome: CONDITIONS_MET"));
        // (?s) lets "." cross line breaks, and the pattern requires WC7 to appear before WC7-SMALL
        // inside the list.
        assertTrue(text, text.matches("(?s).*<ExternalProdDefList>.*<ProductCd>WC7</ProductCd>.*<ProductCd>WC7-SMALL</ProductCd>.*"));
        // the list is asked for a minute later; the stored item keeps its own effective date
        String id = text.replaceAll("(?s).*Work item (\\d+) stored.*", "$1");
        // The id comes from the previous line, which keeps only the digits of the "Work item N
        // stored" line; the query gives the first column of the first row as text, or null when no
        // row matches.
        assertEquals("2024-07-01 00:00:00", WorkItemsTestSupport.query("SELECT effective_date FROM work_item WHERE work_item_id=" + id));
    }

    @Test
    public void l11CorrectorsPickTheBestWordMatch() throws Exception {
        // The corrector takes the correction config first and the work item second, and returns
        // the corrected value as text.
        assertEquals("8810~W3~Clerical telecommuter employees", HostLists.correct(new WorkersCompClassCodeCorrector(),
                new String[] {DIR + "wc-correction.xml", DIR + "wc-correction-workitem.xml"}));
        assertEquals("16881~G3~A~Restaurants - with sale of alcoholic beverages", HostLists.correct(
                new GeneralLiabilityClassCodeCorrector(), new String[] {DIR + "gl-correction.xml", GL}));
    }

    @Test
    public void l12DeductibleViewReadsEachStatesDeductible() throws Exception {
        APDataCollection data = HostLists.readData(WC);
        IView amount = ViewRepository.getView("workersCompViews-IK.xml:WorkComp.Employers.Liability.Deductible.IK");
        // The fourth argument selects the rate state by StateProvCd; the third is what comes back
        // when nothing is found, as the ZZ case shows with "-".
        assertEquals("500 MED[c]", amount.read(data, null, "-", "WorkCompLineBusiness.WorkCompRateState[StateProvCd='NY']"));
        assertEquals("20% Coinsurance[f]", amount.read(data, null, "-", "WorkCompLineBusiness.WorkCompRateState[StateProvCd='CA']"));
        assertEquals("-", amount.read(data, null, "-", "WorkCompLineBusiness.WorkCompRateState[StateProvCd='ZZ']"));
    }

    @Test
    public void l13QuestionSetReplacesThePageSection() throws Exception {
        // The first pageElement of the result is kept, while the second is expected to hold only
        // the question fields.
        Element page = HostLists.tdp(new BaseIKTransactionDefinitionProvider(), new String[] {DIR + "underwriting-page.xml", WC});
        assertEquals("employees", page.getChildren("pageElement").get(0).getAttributeValue("id"));
        Element questions = page.getChildren("pageElement").get(1);
        assertEquals("[NYSafetyGroup, NYConstructionPayroll]", ids(questions.getChildren("fieldElement")).toString());
        Element policy = HostLists.tdp(new BaseIKTransactionDefinitionProvider(), new String[] {DIR + "policy-page.xml", WC});
        // The policy page must come back with at most one pageElement, so no question section is
        // added there.
        assertFalse(policy.getChildren("pageElement").size() > 1);
    }

    /**
     * Collects the id attributes in document order; an element without one adds null.
     */
    private static List<String> ids(List<Element> elements) {
        List<String> ids = new ArrayList<>();
        for (Element element : elements) {
            ids.add(element.getAttributeValue("id"));
        }
        return ids;
    }
}
