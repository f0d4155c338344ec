/*
 * Pins down edge rules behind the list jobs by running correctors, a loader and the deductible
 * normaliser on the shared samples, often after rewriting part of a correction config. The
 * correction helpers read the config as UTF-8 text, apply literal replacement pairs in order,
 * write the result to a temporary file removed when the JVM exits, and pass that path with a
 * sample work item to HostLists.correct. Cache checks reach the loader's option list cache through
 * OptionListCacheManager under the loader's class name.
 */
package com.quatator.intkit.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quatator.customlists.OptionListCache;
import com.quatator.data.corrections.IDataValueCorrector;
import com.quatator.customlists.OptionListCacheManager;
import com.quatator.host.HostLists;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.generalliability.classcode.GeneralLiabilityClassCodeCorrector;
import com.quatator.intkit.workerscomp.classcode.WorkersCompClassCodeCorrector;
import com.quatator.intkit.workerscomp.classcode.WorkersCompClassCodeOptionListLoader;
import com.quatator.intkit.workerscomp.coverage.gw.GWDeductibleListNormalizer;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The rules the list jobs rest on: the word-match threshold, the cache key, USLH, an unknown state, the normaliser. */
public class ListsRulesTest {

    /**
     * Relative to the working directory, since Paths.get below resolves it from there.
     */
    private static final String DIR = "src/test/resources/lists/";

    @BeforeClass
    public static void start() {
        TestStart.start();
    }

    /** Corrects the NY rate class at the given index with the given threshold; returns the value after. */
    private static String correct(String ids, String minWordMatchPct) throws Exception {
        // Only works while the sample holds exactly ids="0,0,0" and minWordMatchPct="50";
        // otherwise replace changes nothing. Example: ("0,0,2", "70") writes ids="0,0,2" and
        // minWordMatchPct="70".
        return correct(new WorkersCompClassCodeCorrector(), "wc-correction.xml", "wc-correction-workitem.xml",
                "ids=\"0,0,0\"", "ids=\"" + ids + "\"", "minWordMatchPct=\"50\"", "minWordMatchPct=\"" + minWordMatchPct + "\"");
    }

    @Test
    public void noEntryUnderTheMinimumWordMatchIsTaken() throws Exception {
        assertEquals("8810~~warehouse drivers", correct("0,0,1", "50"));
        assertEquals("8810~W2~Clerical office employees", correct("0,0,2", "50"));
        // The same entry is taken at 50 but left as it was at 70, so its word match share lies at
        // or above 50 and below 70.
        assertEquals("8810~~clerical office drivers", correct("0,0,2", "70"));
    }

    /** Corrects the GL sample's class code with the correction config changed as given (pairs of text and its replacement). */
    private static String correctGl(String... replacements) throws Exception {
        return correct(new GeneralLiabilityClassCodeCorrector(), "gl-correction.xml", "gl-workitem.xml", replacements);
    }

    /** Runs the corrector on the work item with the correction config changed as given (pairs of text and its replacement). */
    private static String correct(IDataValueCorrector corrector, String correction, String workItem, String... replacements) throws Exception {
        String config = new String(Files.readAllBytes(Paths.get(DIR + correction)), "UTF-8");
        // Steps by two through text and replacement; an odd count throws
        // ArrayIndexOutOfBoundsException on the last text.
        for (int i = 0; i < replacements.length; i += 2) {
            // String.replace is literal, not a regular expression, and changes every occurrence.
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        // A temporary copy keeps the shared sample file unchanged for the other tests.
        File file = File.createTempFile("correction", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), config.getBytes("UTF-8"));
        return HostLists.correct(corrector, new String[] {file.getPath(), DIR + workItem});
    }

    @Test
    public void separatorRunsInADescriptionAreNotWords() throws Exception {
        // Even with the threshold raised to 70 the G3 description is still taken.
        assertEquals("16881~G3~A~Restaurants - with sale of alcoholic beverages", correctGl("minWordMatchPct=\"50\"", "minWordMatchPct=\"70\""));
    }

    @Test
    public void anEntryWithoutDescriptionIsComparedAsEmpty() throws Exception {
        // The property is saved and, in finally, restored or cleared, so later tests see the value
        // they had before.
        String before = System.getProperty("reference_data_file");
        System.setProperty("reference_data_file", "lists/gl-classcodes-service.xml");
        try {
            // a date of its own, so that the class codes cached for the sample's date are not used
            assertEquals("16881~G3~A~Restaurants - with sale of alcoholic beverages",
                    correctGl("effectiveDate=CommlPolicy.ContractTerm.EffectiveDt", "effectiveDate=2030-01-01"));
        } finally {
            if (before == null) {
                System.clearProperty("reference_data_file");
            } else {
                System.setProperty("reference_data_file", before);
            }
        }
    }

    @Test
    public void cacheKeyHoldsTheResolvedValuesAndUslhPicksItsList() throws Exception {
        // The USLH sample is expected to pick a list whose first title is 6843F.
        OptionList uslh = HostLists.list(new WorkersCompClassCodeOptionListLoader(),
                new String[] {DIR + "wc-classcodes-uslh.xml", DIR + "wc-workitem.xml"});
        assertEquals("6843F", uslh.get(0).getTitle());
        OptionListCache cache = OptionListCacheManager.getInstance().getOptionListCache(WorkersCompClassCodeOptionListLoader.class.getName());
        OptionListCache.Key key = new OptionListCache.Key();
        // The loader must have stored its list under exactly these three resolved parts, or get
        // returns null.
        for (String part : new String[] {"NY", "2024-07-01", "1"}) {
            key.addPart(part);
        }
        assertNotNull(cache.get(key));
        OptionListCache.Key rateClassKey = new OptionListCache.Key();
        rateClassKey.addPart("NY");
        rateClassKey.addPart("false");
        // A rate-class run must leave nothing cached under NY and "false", which the assertNull
        // below checks.
        HostLists.list(new WorkersCompClassCodeOptionListLoader(), new String[] {DIR + "wc-rateclasses.xml", DIR + "wc-workitem.xml"});
        assertNull(cache.get(rateClassKey));
    }

    @Test
    public void unknownStateGivesAnEmptyList() throws Exception {
        // Only the class code file is passed, with no work item, and the result must be an empty
        // list rather than an error.
        assertEquals(0, HostLists.list(new WorkersCompClassCodeOptionListLoader(), new String[] {DIR + "wc-classcodes-unknown-state.xml"}).size());
    }

    @Test
    public void normaliserMapsBackendCodesAndDropsTheRest() {
        OptionList backend = new OptionList();
        backend.add(new OptionEntry("1000 med+indem", "1000 med+indemnity"));
        backend.add(new OptionEntry("5000 clm-aggregate", "5000 clm aggregate"));
        backend.add(new OptionEntry("10% co-ins", "10% co-ins"));
        backend.add(new OptionEntry("250 other", "250 other"));
        // Four backend entries go in and three come out: "250 other" has no mapping and is
        // dropped.
        OptionList normalized = new GWDeductibleListNormalizer().normalize(backend);
        assertEquals("[1000 MEDIND[b], 5000 CL[a]Aggregate, 10% CL[e]Coinsurance]", ListsJobsTest.values(normalized).toString());
        // The second entry's display text keeps the amount followed by " /".
        assertEquals("5000 /", normalized.get(1).getDisplayText());
    }
}
