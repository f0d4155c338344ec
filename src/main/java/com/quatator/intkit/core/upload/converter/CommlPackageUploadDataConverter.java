/*
 * Adjusts imported commercial package data in place. After the shared commercial converter runs,
 * it records which package lines are present and copies sublocation ids onto their additional
 * interests. It sets prior-policy line codes to PROPC, re-files paired loss-of-use limits as
 * per-day and maximum limits, links auto additional interests to their vehicles, and aligns the
 * uninsured and underinsured symbols. Each step reads and writes the same APDataCollection by
 * path, and only the shared converter receives the step data.
 */
package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.upload.IUploadDataConverter;

public class CommlPackageUploadDataConverter implements IUploadDataConverter {

    private static final String LOCATION = "Location";
    private static final String SUBLOCATION = ".SubLocation";
    private static final String ADDITIONAL_INTEREST = ".AdditionalInterest";
    private static final String OTHER_OR_PRIOR_POLICY = "CommlPolicy.OtherOrPriorPolicy";
    private static final String PROPC_LOBCD = "PROPC";

    @Override
    public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {

        // The shared commercial rules run first, so every step below sees data they have already
        // changed.
        new CommlCommonUploadDataConverter().alterImportData(apData, stepData);

        setCPPIndicators(apData);

        updateAISubLocationIdRefs(apData);

        updatePriorPolicyLOBCd(apData);

        applyLossOfUseConversions(apData);

        setVehicleRefOnAddlInterests(apData);

        setUpUnInsuredUnderInsuredInfo(apData);

    }

    private void setCPPIndicators(APDataCollection apData) {
        int propcCount = apData.getCount("CommlPropertyLineBusiness");
        int cglCount = apData.getCount("GeneralLiabilityLineBusiness");
        int autobCount = apData.getCount("CommlAutoLineBusiness");

        // These three indicators are only ever set to true here; a line with no entries leaves
        // whatever value its indicator already had.
        if (propcCount > 0) {
            apData.setFieldValue("AP_CPPLobIndicators.CPP_PROPC_indicator", "true");
        }
        if (cglCount > 0) {
            apData.setFieldValue("AP_CPPLobIndicators.CPP_CGL_indicator", "true");
        }
        if (autobCount > 0) {
            apData.setFieldValue("AP_CPPLobIndicators.CPP_AUTOB_indicator", "true");
        }

        // The INMRC and CRIME indicators are written as false on every call, regardless of the
        // data.
        apData.setFieldValue("AP_CPPLobIndicators.CPP_INMRC_indicator", "false");
        apData.setFieldValue("AP_CPPLobIndicators.CPP_CRIME_indicator", "false");
    }

    private void updatePriorPolicyLOBCd(APDataCollection apData) {

        // Each entry whose PolicyCd equals Prior in any letter case gets LOBCd PROPC; for example,
        // Prior with AUTOB becomes PROPC, while Other with AUTOB stays AUTOB.
        for (int ix=0; ix<apData.getCount(OTHER_OR_PRIOR_POLICY); ++ix) {
            String policyType = apData.getFieldValue(OTHER_OR_PRIOR_POLICY + ".PolicyCd", ix, "");
            if (policyType.equalsIgnoreCase("Prior")) {
                String lobCode = apData.getFieldValue(OTHER_OR_PRIOR_POLICY + ".LOBCd", ix, "");
                if (!lobCode.equals(PROPC_LOBCD)) {
                    apData.setFieldValue(OTHER_OR_PRIOR_POLICY + ".LOBCd", ix, PROPC_LOBCD);
                }
            }
        }
    }

    private void updateAISubLocationIdRefs(APDataCollection apData) {
        // Iterate through all Locations
        for (int ix=0; ix<apData.getCount(LOCATION); ++ix) {

            // Iterate through all SubLocations for each Location
            for (int iy=0; iy<apData.getCount(LOCATION+"["+ix+"]"+SUBLOCATION); ++iy) {

                // The index-taking read applies ix to Location and iy to SubLocation, matching the
                // bracketed paths used for the counts and the write.
                String subLocationId = apData.getFieldValue(LOCATION+SUBLOCATION+".@id", ix, iy, "");

                // A sublocation with an empty id is skipped, so its interests keep any
                // SubLocationRef they already had.
                if (subLocationId.length() > 0) {

                    // Iterate through all AdditionalInterests for each SubLocation
                    for (int iz=0; iz<apData.getCount(LOCATION+"["+ix+"]"+SUBLOCATION+"["+iy+"]"+ADDITIONAL_INTEREST); ++iz) {
                        apData.setFieldValue( LOCATION+"["+ix+"]"+SUBLOCATION+"["+iy+"]"+ADDITIONAL_INTEREST+"["+iz+"]"+".@SubLocationRef", subLocationId);
                    }
                }
            }
        }
    }

    /**
     * For each commercial auto rate state with exactly two LUSE limits, the two amounts are
     * re-filed as a PerDay limit and a MaxAmount limit; any other count leaves the limits
     * untouched.
     */
    private void applyLossOfUseConversions(APDataCollection apData) {

        final String COMML_RATE_STATE_XPATH = "CommlAutoLineBusiness.CommlRateState";
        int rateStateCount = 0;
        String limitDeleteXPath = "";


        // The rate state count is taken once; deleting limits inside the loop does not change it.
        rateStateCount = apData.getCount(COMML_RATE_STATE_XPATH);

        for (int i = 0; i < rateStateCount; i++) {
            String rateStateId = apData.getFieldValue(COMML_RATE_STATE_XPATH + ".@id", i, "");
            // This path selects the LUSE limits of the same rate state; each delete below removes
            // the first one, so the second read gets the second limit.
            limitDeleteXPath = COMML_RATE_STATE_XPATH+"[@id='"+rateStateId+"'].CommlCoverage[CoverageCd='LUSE'].Limit";

                int luseLimitCount = apData.getCount("CommlAutoLineBusiness.CommlRateState[@id='"+rateStateId+"'].CommlCoverage[CoverageCd='LUSE'].Limit");

                // Example: limits 50 then 1500 become PerDay 50 and MaxAmount 1500, keeping import
                // order.
                if (luseLimitCount == 2) {

                // The first amount must be read before its limit is deleted, or the value would be
                // lost.
                String limit1 = apData.getFieldValue(COMML_RATE_STATE_XPATH + "[@id='"+rateStateId+"'].CommlCoverage[CoverageCd='LUSE'].Limit.FormatInteger","");

                if (apData.getCount(limitDeleteXPath)>0) {
                    apData.deleteElement(limitDeleteXPath);
                }
                String limit2 = apData.getFieldValue(COMML_RATE_STATE_XPATH+ "[@id='"+rateStateId+"'].CommlCoverage[CoverageCd='LUSE'].Limit.FormatInteger","");

                if (apData.getCount(limitDeleteXPath)>0) {
                    apData.deleteElement(limitDeleteXPath);
                }

                apData.setFieldValue(COMML_RATE_STATE_XPATH+"[@id='"+rateStateId+"'].CommlCoverage[CoverageCd='LUSE'].Limit[LimitAppliesToCd='PerDay'].FormatInteger",limit1);

                apData.setFieldValue(COMML_RATE_STATE_XPATH+"[@id='"+rateStateId+"'].CommlCoverage[CoverageCd='LUSE'].Limit[LimitAppliesToCd='MaxAmount'].FormatInteger",limit2);
             }
        }
    }

    /**
     * Sets VehRef on each additional interest under a commercial vehicle to the id of that
     * vehicle.
     */
    private void setVehicleRefOnAddlInterests(APDataCollection apData) {
        ElementPathExpression elementPathExpression = new ElementPathExpression("CommlAutoLineBusiness.CommlRateState.CommlVeh.AdditionalInterest");
        IdIterator it = new IdIterator(elementPathExpression, apData.getName());
        int[] idArrayForXPath;
        String vehId;

        while ((idArrayForXPath = it.findNext(apData)) != null) {
            // The interest's index array is reused on the vehicle path, so the id read is that of
            // the vehicle holding this interest.
            vehId = apData.getFieldValue("CommlAutoLineBusiness.CommlRateState.CommlVeh.@id",idArrayForXPath, "");
            apData.setFieldValue("CommlAutoLineBusiness.CommlRateState.CommlVeh.AdditionalInterest.@VehRef",idArrayForXPath, vehId);
        }
    }

    /*
     *
     * Makes the Uninsured and Underinsured Symbols match, preferring the Underinsured one.
     *
     */
    private void setUpUnInsuredUnderInsuredInfo(APDataCollection apData) {
        String underInsuredSymbol =  apData.getFieldValue("CommlAutoLineBusiness.CoveredAutoSymbol.UnderinsuredMotoristSymbolCd","");
        String unInsuredSymbol =  apData.getFieldValue("CommlAutoLineBusiness.CoveredAutoSymbol.UninsuredMotoristSymbolCd","");
        // Example: underinsured 7 and uninsured 8 give 7 for both; underinsured empty and
        // uninsured 8 give 8 for both; both empty leaves them unchanged.
        if (underInsuredSymbol.length() > 0) {
            apData.setFieldValue("CommlAutoLineBusiness.CoveredAutoSymbol.UninsuredMotoristSymbolCd",underInsuredSymbol);
        }
        else if (unInsuredSymbol.length() > 0) {
            apData.setFieldValue("CommlAutoLineBusiness.CoveredAutoSymbol.UnderinsuredMotoristSymbolCd",unInsuredSymbol);
        }
    }
}
