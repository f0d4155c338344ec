/*
 * Runs each import request through AgencyConnectConversionStepData, wraps its import message in an
 * APDataCollection, lets UploadDataConverterFactory pick a converter and applies alterImportData,
 * then reads fields back by path. Requests come either from files under src/test/resources/upload
 * or from a small ACORD document built around a root element naming the transaction. Most
 * assertions join several fields with '|' into one string so a single failure shows every value at
 * once; an empty segment means the field came back empty or missing after conversion.
 */
package com.quatator.intkit.core.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.core.upload.converter.UploadDataConverterFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jdom2.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/** U2: each line's converter, picked by UploadDataConverterFactory from the transaction, changes the data as its code says. */
public class UploadConvertersTest {

    private static final String DIR = "src/test/resources/upload/";

    @BeforeClass
    public static void start() {
        TestStart.start();
    }

    private static APDataCollection convert(InputStream request) throws Exception {
        AgencyConnectConversionStepData stepData = new AgencyConnectConversionStepData(request);
        // The step data parses the request, and its import message becomes the root of a new
        // document inside the collection named T.
        APDataCollection data = new APDataCollection("T", new Document(stepData.getImportMessage()));
        // The chosen converter changes the collection in place, so the same object is returned to
        // the caller.
        UploadDataConverterFactory.build(data).alterImportData(data, stepData);
        return data;
    }

    private static APDataCollection convert(String root, String body) throws Exception {
        // Wraps the body as ACORD/InsuranceSvcRq/root, so the root element name selects the
        // converter while the same body can be reused.
        String request = "<ACORD><InsuranceSvcRq><" + root + ">" + body + "</" + root + "></InsuranceSvcRq></ACORD>";
        return convert(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void commercialPackageMakesOnePerDayAndOneMaxAmountLossOfUseLimit() throws Exception {
        APDataCollection data = convert(new FileInputStream(DIR + "cpkge-convert.xml"));
        String luse = "CommlAutoLineBusiness.CommlRateState[@id='RS1'].CommlCoverage[CoverageCd='LUSE']";
        // The loss-of-use coverage of rate state RS1 must end with exactly two limits: 30 per day
        // and a maximum amount of 900.
        assertEquals(2, data.getCount(luse + ".Limit"));
        assertEquals("30", data.getFieldValue(luse + ".Limit[LimitAppliesToCd='PerDay'].FormatInteger", ""));
        assertEquals("900", data.getFieldValue(luse + ".Limit[LimitAppliesToCd='MaxAmount'].FormatInteger", ""));
        // Expected in order: the property and auto indicators true, crime false, prior LOB PROPC,
        // references S1 and V1, uninsured motorist symbol 7, controlling state OH.
        assertEquals("true|true|false|PROPC|S1|V1|7|OH", data.getFieldValue("AP_CPPLobIndicators.CPP_PROPC_indicator", "")
                + "|" + data.getFieldValue("AP_CPPLobIndicators.CPP_AUTOB_indicator", "")
                + "|" + data.getFieldValue("AP_CPPLobIndicators.CPP_CRIME_indicator", "")
                + "|" + data.getFieldValue("CommlPolicy.OtherOrPriorPolicy.LOBCd", "")
                + "|" + data.getFieldValue("Location.SubLocation.AdditionalInterest.@SubLocationRef", "")
                + "|" + data.getFieldValue("CommlAutoLineBusiness.CommlRateState.CommlVeh.AdditionalInterest.@VehRef", "")
                + "|" + data.getFieldValue("CommlAutoLineBusiness.CoveredAutoSymbol.UninsuredMotoristSymbolCd", "")
                + "|" + data.getFieldValue("CommlPolicy.ControllingStateProvCd", ""));
        // No CGL indicator is set for this file.
        assertEquals("", data.getFieldValue("AP_CPPLobIndicators.CPP_CGL_indicator", ""));
    }

    @Test
    public void homeKeepsTheItemsOwnAmountAndFallsBackToTheReferencedSchedule() throws Exception {
        APDataCollection data = convert(new FileInputStream(DIR + "home-convert.xml"));
        String limit = "].Coverage[CoverageCd='SPP'].Limit.FormatInteger";
        // Schedule 1 keeps its own SPP amount of 800; schedule 2 takes 2500 and valuation AGREED
        // from the schedule it references.
        assertEquals("800", data.getFieldValue("HomeLineBusiness.PropertySchedule[1" + limit, ""));
        assertEquals("2500", data.getFieldValue("HomeLineBusiness.PropertySchedule[2" + limit, ""));
        assertEquals("AGREED", data.getFieldValue("HomeLineBusiness.PropertySchedule[2].ValuationTypeCd", ""));
    }

    @Test
    public void personalAutoDropsAPostOfficeBoxAndMapsTheInterestCode() throws Exception {
        // The input holds only a mailing address; the assertions read the insured's street-address
        // entry.
        String insured = "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.Addr[AddrTypeCd='StreetAddress'].";
        APDataCollection data = convert("XMLImportPersAutoRq", "<InsuredOrPrincipal><GeneralPartyInfo><Addr><AddrTypeCd>MailingAddress</AddrTypeCd>"
                + "<Addr1>P.O. Box 12</Addr1><City>Dayton</City><StateProvCd>OH</StateProvCd></Addr></GeneralPartyInfo><InsuredOrPrincipalInfo>"
                + "<InsuredOrPrincipalRoleCd>Insured</InsuredOrPrincipalRoleCd></InsuredOrPrincipalInfo></InsuredOrPrincipal><PersPolicy>"
                + "<AdditionalInterest><AdditionalInterestInfo><NatureInterestCd>AI</NatureInterestCd></AdditionalInterestInfo></AdditionalInterest></PersPolicy>");
        // With the default none, an empty result shows Addr1 is present but its P.O. Box text has
        // been cleared.
        assertEquals("", data.getFieldValue(insured + "Addr1", "none"));
        // The city is kept, the controlling state is taken from the address, and the interest code
        // AI becomes ADDIN.
        assertEquals("Dayton|OH|ADDIN", data.getFieldValue(insured + "City", "") + "|" + data.getFieldValue("PersPolicy.ControllingStateProvCd", "")
                + "|" + data.getFieldValue("PersPolicy.AdditionalInterest.AdditionalInterestInfo.NatureInterestCd", ""));
    }

    @Test
    public void workersCompTakesAnEmptyRateStateFromItsLocation() throws Exception {
        APDataCollection data = convert("XMLImportWorkCompRq", "<CommlPolicy/><Location id=\"L7\"><Addr><StateProvCd>PA</StateProvCd></Addr></Location>"
                + "<WorkCompLineBusiness><WorkCompRateState><WorkCompLocInfo LocationRef=\"L7\"/></WorkCompRateState>"
                + "<WorkCompRateState><StateProvCd>pa</StateProvCd><WorkCompLocInfo/></WorkCompRateState></WorkCompLineBusiness>");
        // Rate state 0 takes PA from location L7, which it references; rate state 1, with
        // lowercase pa and no reference, is linked to L7; there is still only one Location, and
        // the controlling state is PA.
        assertEquals("PA|L7|1|PA", data.getFieldValue("WorkCompLineBusiness.WorkCompRateState.StateProvCd", 0, "")
                + "|" + data.getFieldValue("WorkCompLineBusiness.WorkCompRateState.WorkCompLocInfo.@LocationRef", 1, 0, "")
                + "|" + data.getCount("Location") + "|" + data.getFieldValue("CommlPolicy.ControllingStateProvCd", ""));
    }

    @Test
    public void commercialUmbrellaRenamesExcessCoverageAndLinksTheUnderlyingPolicy() throws Exception {
        APDataCollection data = convert("XMLImportCommlUmbrellaRq", "<CommlPolicy><OtherOrPriorPolicy><PolicyCd>Underly</PolicyCd><LOBCd>CGL</LOBCd>"
                + "</OtherOrPriorPolicy><OtherOrPriorPolicy><PolicyCd>Prior</PolicyCd></OtherOrPriorPolicy></CommlPolicy><CommlUmbrellaLineBusiness>"
                + "<LOBCd>exlia</LOBCd><CommlCoverage><CoverageCd>EXLIA</CoverageCd></CommlCoverage><WatercraftLiabilityInfo><Length><NumUnits>22"
                + "</NumUnits></Length></WatercraftLiabilityInfo><UnderlyingExposureInfo/><QuestionAnswer><QuestionCd>CUMBR18</QuestionCd>"
                + "<YesNoCd>YES</YesNoCd></QuestionAnswer></CommlUmbrellaLineBusiness>");
        String line = "CommlUmbrellaLineBusiness.";
        // Expected: the coverage EXLIA becomes CUMBR, the watercraft length gets unit Ft, a
        // CUMBR17 answer of YES comes from CUMBR18, and the second prior policy gets LOB UMBRC.
        assertEquals("CUMBR|Ft|YES|UMBRC", data.getFieldValue(line + "CommlCoverage.CoverageCd", "")
                + "|" + data.getFieldValue(line + "WatercraftLiabilityInfo.Length.UnitMeasurementCd", "")
                + "|" + data.getFieldValue(line + "QuestionAnswer[QuestionCd='CUMBR17'].YesNoCd", "")
                + "|" + data.getFieldValue("CommlPolicy.OtherOrPriorPolicy.LOBCd", 1, ""));
        // The underlying policy receives an id, and UnderlyingExposureInfo must reference that
        // same id.
        String id = data.getFieldValue("CommlPolicy.OtherOrPriorPolicy.@id", "");
        assertFalse(id.isEmpty());
        assertEquals(id, data.getFieldValue(line + "UnderlyingExposureInfo.@OtherOrPriorPolicyRef", ""));
    }

    @Test
    public void personalUmbrellaKeepsTheFirstLiabilityOptionAndMovesLimitsAndPhone() throws Exception {
        APDataCollection data = convert("XMLImportPersUmbrellaRq", "<InsuredOrPrincipal><GeneralPartyInfo><Communications><PhoneInfo>"
                + "<CommunicationUseCd>Day</CommunicationUseCd><PhoneNumber>555-0101</PhoneNumber></PhoneInfo></Communications></GeneralPartyInfo>"
                + "<InsuredOrPrincipalInfo><InsuredOrPrincipalRoleCd>Insured</InsuredOrPrincipalRoleCd></InsuredOrPrincipalInfo></InsuredOrPrincipal>"
                + "<PersPolicy><OtherOrPriorPolicy><PolicyCd>Underly</PolicyCd><LOBCd>AUTOP</LOBCd><Coverage><CoverageCd>CSL</CoverageCd><Limit/>"
                + "</Coverage><Coverage><CoverageCd>BI</CoverageCd></Coverage></OtherOrPriorPolicy><OtherOrPriorPolicy><PolicyCd>Underly</PolicyCd>"
                + "<LOBCd>HOME</LOBCd><Coverage><CoverageCd>DWELL</CoverageCd><Limit><FormatInteger>300000</FormatInteger></Limit></Coverage>"
                + "</OtherOrPriorPolicy></PersPolicy>");
        // Index 0 is the underlying auto policy and index 1 the underlying home policy.
        String auto = "PersPolicy.OtherOrPriorPolicy[0].";
        String phone = "InsuredOrPrincipal.GeneralPartyInfo.Communications.PhoneInfo[CommunicationUseCd='";
        // Expected: auto keeps only the CSL coverage, with limit PerAcc; home gains a PL limit of
        // 300000 while DWELL's limit comes back empty; the Day phone number moves under Home.
        assertEquals("1|PerAcc|300000||555-0101|", data.getCount(auto + "Coverage") + "|"
                + data.getFieldValue(auto + "Coverage[CoverageCd='CSL'].Limit.LimitAppliesToCd", "")
                + "|" + data.getFieldValue("PersPolicy.OtherOrPriorPolicy[1].Coverage[CoverageCd='PL'].Limit.FormatInteger", "")
                + "|" + data.getFieldValue("PersPolicy.OtherOrPriorPolicy[1].Coverage[CoverageCd='DWELL'].Limit.FormatInteger", "")
                + "|" + data.getFieldValue(phone + "Home'].PhoneNumber", "") + "|" + data.getFieldValue(phone + "Day'].PhoneNumber", ""));
    }

    @Test
    public void propertyCrimeAutoAndDefaultConverters() throws Exception {
        // One shared body for all four roots, so any difference in the results comes only from the
        // converter that was picked.
        String body = "<CommlPolicy><OtherOrPriorPolicy><PolicyCd>prior</PolicyCd><LOBCd>CGL</LOBCd></OtherOrPriorPolicy></CommlPolicy>"
                + "<Location><Addr><StateProvCd>NJ</StateProvCd></Addr><SubLocation id=\"S2\"><AdditionalInterest/></SubLocation></Location>";
        APDataCollection property = convert("XMLImportCommlPropertyRq", body);
        // Property sets prior LOB PROPC, links sublocation S2 and takes NJ as the controlling
        // state.
        assertEquals("PROPC|S2|NJ", property.getFieldValue("CommlPolicy.OtherOrPriorPolicy.LOBCd", "")
                + "|" + property.getFieldValue("Location.SubLocation.AdditionalInterest.@SubLocationRef", "")
                + "|" + property.getFieldValue("CommlPolicy.ControllingStateProvCd", ""));
        // Crime gives the location the id L1.
        assertEquals("L1", convert("XMLImportCommlCrimeRq", body).getFieldValue("Location.@id", ""));
        for (String root : new String[] {"XMLImportCommlAutoRq", "XMLImportGenLiabRq"}) {
            APDataCollection unchanged = convert(root, body);
            // Auto and general liability leave these three fields as sent: LOB CGL, no sublocation
            // reference and no controlling state.
            assertEquals(root, "CGL||", unchanged.getFieldValue("CommlPolicy.OtherOrPriorPolicy.LOBCd", "")
                    + "|" + unchanged.getFieldValue("Location.SubLocation.AdditionalInterest.@SubLocationRef", "")
                    + "|" + unchanged.getFieldValue("CommlPolicy.ControllingStateProvCd", ""));
        }
    }
}
