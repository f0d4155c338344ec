package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.upload.IUploadDataConverter;

/**
 * Default class for handling transaction upload data alterations
 */
public class DefaultUploadDataConverter implements IUploadDataConverter {
	/**
	 * Makes no changes; used where a line of business needs no upload alterations.
	 */
	public DefaultUploadDataConverter() {
	}
	/**
	 * @param apData  APDataCollection for a particular transaction
	 *
	 */
	public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {
	}
}
