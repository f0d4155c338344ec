package com.quatator.intkit.core.upload.resolver;

import com.quatator.intkit.core.upload.CommonFactory;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

/**
 * Responsible for creating an instance of transaction resolver
 * 
 * 
 */
public class TransactionResolverFactory {

	/**
	 * property defining java class name for the upload transaction resolver
	 */
	public static final String UPLOAD_TRANSACTION_RESOLVER_CLASS_NAME_PROP = "upload_transaction_resolver_class_name";

	/**
	 * default transaction resolver java implementation
	 */
	public static final String DEFAULT_UPLOAD_TRANSACTION_RESOLVER_CLASS_NAME = "com.quatator.intkit.core.upload.resolver.TransactionResolver";

	/**
	 * Method determines the implementation of the transaction resolver and returns an initialized instance
	 * 
	 * @return instance of <code>ITransactionResolver</code>
	 * @throws APException
	 */
	public static ITransactionResolver build() throws APException {
		// The resolver class can be overridden through app properties. A new instance is created
		// on every call, with no caching.
		String resolverClass = AppProperties.getAppProperties()
				.getStringProperty(UPLOAD_TRANSACTION_RESOLVER_CLASS_NAME_PROP,
						DEFAULT_UPLOAD_TRANSACTION_RESOLVER_CLASS_NAME);
		// The configured class needs a constructor CommonFactory can call with no arguments, and
		// it must implement ITransactionResolver.
		return CommonFactory
				.create(resolverClass);
	}
}
