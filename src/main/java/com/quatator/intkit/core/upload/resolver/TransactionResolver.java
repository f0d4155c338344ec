package com.quatator.intkit.core.upload.resolver;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;

/**
 * A basic transaction resolver that finds a matching target for a namespace and returns the first transaction
 * definition that has a matching target as specified in the tran def
 * 
 * 
 */
public class TransactionResolver implements ITransactionResolver {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.intkit.core.upload.resolver.ITransactionResolver#getTransaction(com.quatator.domXML.APDataCollection)
	 */
	@Override
	public Transaction getTransaction(APDataCollection document)
			throws APException {
		Transaction result = null;
		Transaction[] allTransactions = TransactionDefinitionManager
				.getAllTransactions();
		// The first transaction in definition order whose target equals the document's root
		// element name wins, so the order of the definitions decides ties.
		for (Transaction transaction : allTransactions) {
			if (transaction.getTarget().equals(
					document.getRootElement().getName())) {
				result = transaction;
				break;
			}
		}

		// A document with no matching transaction throws an exception rather than returning null,
		// so callers never receive null from here.
		if (null == result) {
			throw new APException("Unable to find transaction for '"
					+ document.getRootElement().getName() + "'");
		}

		return result;
	}
}
