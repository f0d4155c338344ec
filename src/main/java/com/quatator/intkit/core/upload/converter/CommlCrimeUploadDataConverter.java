/*
 * Runs the shared commercial converter on imported crime data, then gives the data the location id
 * L1 if it has none.
 */
package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.upload.IUploadDataConverter;

public class CommlCrimeUploadDataConverter implements IUploadDataConverter {

    @Override
    public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {
        new CommlCommonUploadDataConverter().alterImportData(apData, stepData);

        // This runs after the shared step, so any location id present by then is kept rather than
        // replaced by the default.
        addLocation(apData);
    }

    private void addLocation(APDataCollection apData) {
        // Default the location id to "L1" when none was imported.
        if (apData.getFieldValue("Location.@id", "").isEmpty()) {
            apData.setFieldValue("Location.@id", "L1");
        }
    }

}
