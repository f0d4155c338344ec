// Stand-in for the host platform's com.quatator.data.containers.TransactionDataContainer: a transaction's data as validation sees it.
package com.quatator.data.containers;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.trandef.Transaction;

/** The data manager, the data and the transaction it belongs to. */
public class TransactionDataContainer extends DataContainer {

    private final DataManager dataManager;
    private final APDataCollection dataSource;
    private final Transaction transaction;

    public TransactionDataContainer(DataManager dataManager, APDataCollection dataSource, Transaction transaction) {
        this.dataManager = dataManager;
        this.dataSource = dataSource;
        this.transaction = transaction;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public APDataCollection getDataSource() {
        return dataSource;
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
