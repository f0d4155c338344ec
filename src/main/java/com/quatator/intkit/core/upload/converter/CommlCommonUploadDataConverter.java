package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.upload.IUploadDataConverter;

/**
 * The clean-up shared by the commercial upload converters (crime, property, package, umbrella,
 * workers' comp), run before their own steps: a commercial policy without a controlling state gets
 * the state of the insured's mailing address, else the state of the first location that has one.
 */
public class CommlCommonUploadDataConverter implements IUploadDataConverter {

    private static final String CONTROLLING_STATE = "CommlPolicy.ControllingStateProvCd";

    /**
     * Only the mailing address of the party whose role is Insured counts.
     */
    private static final String MAILING_STATE = "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured']"
            + ".GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress'].StateProvCd";

    /**
     * An existing controlling state is kept; a data collection without a commercial policy is left
     * unchanged.
     */
    @Override
    public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {
        // An empty controlling state counts as missing, the same as no element at all.
        if (apData.getCount("CommlPolicy") == 0 || !apData.getFieldValue(CONTROLLING_STATE, "").isEmpty()) {
            return;
        }
        String state = apData.getFieldValue(MAILING_STATE, "");
        // The mailing state wins. Locations are looked at in order only while no state has been
        // found: locations with no state, then OH, then PA give OH.
        for (int i = 0; state.isEmpty() && i < apData.getCount("Location"); i++) {
            state = apData.getFieldValue("Location.Addr.StateProvCd", i, "");
        }
        // With no state anywhere, the policy is left as it was.
        if (!state.isEmpty()) {
            apData.setFieldValue(CONTROLLING_STATE, state);
        }
    }
}
