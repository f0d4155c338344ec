/*
 * Adjusts imported commercial property data in place. After the shared commercial converter runs,
 * every additional interest under a sublocation with an id gets that id as its SubLocationRef, and
 * every entry with PolicyCd Prior gets line code PROPC. The two private steps read and write the
 * same APDataCollection by path and touch separate parts of it.
 */
package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.upload.IUploadDataConverter;

public class CommlPropertyUploadDataConverter implements IUploadDataConverter {

    private static final String LOCATION = "Location";
    private static final String SUBLOCATION = ".SubLocation";
    private static final String ADDITIONAL_INTEREST = ".AdditionalInterest";
    private static final String OTHER_OR_PRIOR_POLICY = "CommlPolicy.OtherOrPriorPolicy";
    private static final String PROPC_LOBCD = "PROPC";


    @Override
    public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {

        // Shared commercial rules run first, so the steps below see their result.
        new CommlCommonUploadDataConverter().alterImportData(apData, stepData);

        updateAISubLocationIdRefs(apData);

        updatePriorPolicyLOBCd(apData);
    }

    private void updatePriorPolicyLOBCd(APDataCollection apData) {

        for (int ix=0; ix<apData.getCount(OTHER_OR_PRIOR_POLICY); ++ix) {
            String policyType = apData.getFieldValue(OTHER_OR_PRIOR_POLICY + ".PolicyCd", ix, "");
            // PolicyCd is compared ignoring case, so prior and PRIOR also match; for example,
            // Prior with CGL becomes PROPC.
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

                // ix picks the Location and iy the SubLocation; an empty id skips that
                // sublocation's interests.
                String subLocationId = apData.getFieldValue(LOCATION+SUBLOCATION+".@id", ix, iy, "");

                if (subLocationId.length() > 0) {

                    // Iterate through all AdditionalInterests for each SubLocation
                    for (int iz=0; iz<apData.getCount(LOCATION+"["+ix+"]"+SUBLOCATION+"["+iy+"]"+ADDITIONAL_INTEREST); ++iz) {
                        // Every interest of the sublocation is overwritten with the same id, even
                        // one already holding another ref.
                        apData.setFieldValue( LOCATION+"["+ix+"]"+SUBLOCATION+"["+iy+"]"+ADDITIONAL_INTEREST+"["+iz+"]"+".@SubLocationRef", subLocationId);
                    }
                }
            }
        }
    }
}
