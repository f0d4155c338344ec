/*
 * Implements the upload converter hook for commercial auto imports with an empty body, so the
 * imported collection passes through untouched.
 */
package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.upload.IUploadDataConverter;

public class CommlAutoUploadDataConverter implements IUploadDataConverter {

    @Override
    public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {
        // Imported commercial auto data is left unchanged.
    }
}
