package com.quatator.intkit.core.upload.converter;

import com.quatator.domXML.APDataCollection;
import com.quatator.intkit.core.upload.CommonFactory;
import com.quatator.intkit.core.upload.resolver.TransactionResolverFactory;
import com.quatator.shared.APException;
import com.quatator.upload.IUploadDataConverter;

/**
 * The UploadDataConverterFactory class give you a UploadDataConverter,
 * with this UploadDataConverter you can manipulate the DataCollection
 * of an upload.
 *
 */

public class UploadDataConverterFactory {
	
	/**
	 * This is the name of property 'upload_data_converter_class_name', which is a String.
	 */
	private static final String UPLOAD_DATA_CONVERTER_CLASS_NAME_PROP = "upload_data_converter_class_name";

	/**
	 * The default implementation of IUploadDataConverter, which is DefaultUploadDataConverter,
	 * used if no class name was set to the property 'upload_data_converter_class_name'.
	 */
	private static final String DEFAULT_UPLOAD_DATA_CONVERTER_CLASS_NAME 
										= "com.quatator.intkit.core.upload.converter.DefaultUploadDataConverter";

	/**
	 * A Factory Method, which is used to build an instance of IUploadDataConverter. 
	 *
	 * @param apData
	 * 
	 * @return IUploadDataConverter
	 * @throws APException
	 */
	public static IUploadDataConverter build( APDataCollection apData ) throws APException {
		
		// The converter class name comes from the transaction's LOB/app property. When the
		// property is not set, the DefaultUploadDataConverter class name is used.
		String dataConverterClass = TransactionResolverFactory.build()
													.getTransaction( apData )
													.getTranLOBAppStringBasedPropertyValue( UPLOAD_DATA_CONVERTER_CLASS_NAME_PROP,
													DEFAULT_UPLOAD_DATA_CONVERTER_CLASS_NAME );
						
		// The cast fails at run time if the configured class does not implement
		// IUploadDataConverter.
		return CommonFactory.create( dataConverterClass );
	}
}
