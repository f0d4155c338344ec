package com.quatator.intkit.core.upload.resolver;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;

/**
 * Interface responsible for translating upload document into upload transaction
 * 
 * 
 */
public interface ITransactionResolver {

	/**
	 * Finds transaction for a given QuataTor document based on upload rules.
	 * 
	 * @param document
	 * @return - Transaction that corresponds to this document on upload
	 * @throws APException
	 */
	public Transaction getTransaction(APDataCollection document)
			throws APException;
}
