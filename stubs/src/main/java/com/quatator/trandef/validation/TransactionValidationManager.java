// Stand-in for the host platform's com.quatator.trandef.validation.TransactionValidationManager: validates a transaction's data.
package com.quatator.trandef.validation;

import com.quatator.data.DataManager;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;

/**
 * The platform runs the trandef's field rules; the stand-in has no rule engine, so its report carries no
 * findings (validators such as IPageDataValidator add theirs to it).
 */
public class TransactionValidationManager {

    private final DataManager dataManager;
    private final APDataCollection dataSource;

    public TransactionValidationManager(DataManager dataManager, APDataCollection dataSource) {
        this.dataManager = dataManager;
        this.dataSource = dataSource;
    }

    public TransactionValidationReport create(Transaction transaction) throws APException {
        return new TransactionValidationReport(new TransactionDataContainer(dataManager, dataSource, transaction));
    }
}
