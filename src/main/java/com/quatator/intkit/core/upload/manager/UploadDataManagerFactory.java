/*
 * Picks the upload data manager class for a document and builds it. The document's transaction
 * supplies the class name through a property, and the stock UploadDataManager is the fallback.
 */
package com.quatator.intkit.core.upload.manager;

import com.quatator.agencyconnect.ImportDataBundle;
import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.intkit.core.upload.CommonFactory;
import com.quatator.intkit.core.upload.resolver.TransactionResolverFactory;
import com.quatator.shared.APException;
import com.quatator.upload.UploadDataManager;

public class UploadDataManagerFactory {

	private static final String UPLOAD_DATA_MANAGER_CLASS_NAME_PROP = "upload_data_manager_class_name";

	private static final String DEFAULT_UPLOAD_DATA_MANAGER_CLASS_NAME = "com.quatator.upload.UploadDataManager";

	public static UploadDataManager build(DataManager data, APDataCollection document, AgencyConnectConversionStepData stepData, ImportDataBundle importDataBundle) throws APException {
		// With the default resolver, this throws APException when no transaction's target matches
		// the document's root element name. The property value is used only when set; otherwise
		// the default name applies.
		String uploadManagerClass = TransactionResolverFactory.build().getTransaction(document)
				.getTranLOBAppStringBasedPropertyValue(UPLOAD_DATA_MANAGER_CLASS_NAME_PROP,
						DEFAULT_UPLOAD_DATA_MANAGER_CLASS_NAME);
		// The chosen class name and all four inputs are passed to CommonFactory.create.
		return CommonFactory.create(uploadManagerClass, data, document, stepData, importDataBundle);
	}
}
