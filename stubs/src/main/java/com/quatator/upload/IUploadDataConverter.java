// Stand-in for the host platform's com.quatator.upload.IUploadDataConverter: the per-line change of imported upload data.
package com.quatator.upload;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;

/**
 * Changes the data of an upload in place before it is corrected and saved.
 */
public interface IUploadDataConverter {

    void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData);
}
