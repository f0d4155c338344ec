// Stand-in for the host platform's com.quatator.data.TransactionDataReader: reads a transaction's data page by page.
package com.quatator.data;

import com.quatator.data.containers.PageDataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;

/** Gives each page of a transaction a container over the input data. */
public class TransactionDataReader {

    private final DataManager dataManager;
    private final APDataCollection input;

    private TransactionDataReader(DataManager dataManager, APDataCollection input) {
        this.dataManager = dataManager;
        this.input = input;
    }

    public static TransactionDataReader create(String transactionId, DataManager dataManager, APDataCollection input, int mode) {
        return new TransactionDataReader(dataManager, input);
    }

    public PageDataContainer read(Page page) {
        return new PageDataContainer(page, dataManager, input);
    }
}
