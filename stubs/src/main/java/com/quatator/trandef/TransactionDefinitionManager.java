// Stand-in for the host platform's com.quatator.trandef.TransactionDefinitionManager: the transaction definitions, read from the
// class-path file named by the setting trandef_file (default transactions.xml).
package com.quatator.trandef;

import com.quatator.utils.AppProperties;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Looks up transactions by id, or by LOB and type. */
public final class TransactionDefinitionManager {

    private static List<Transaction> transactions;

    private TransactionDefinitionManager() {
    }

    private static synchronized List<Transaction> load() {
        if (transactions == null) {
            String file = AppProperties.getAppProperties().getStringProperty("trandef_file", "transactions.xml");
            List<Transaction> list = new ArrayList<>();
            try (InputStream in = TransactionDefinitionManager.class.getClassLoader().getResourceAsStream(file)) {
                if (in == null) {
                    throw new IllegalStateException("Transaction definitions not found on the class path: " + file);
                }
                Document doc = new SAXBuilder().build(in);
                for (Element element : doc.getRootElement().getChildren("transaction")) {
                    list.add(new Transaction(element));
                }
            } catch (IllegalStateException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read transaction definitions " + file, e);
            }
            transactions = list;
        }
        return transactions;
    }

    /** The transaction with that id, or null. */
    public static Transaction getTransaction(String id) {
        for (Transaction transaction : load()) {
            if (transaction.getId().equals(id)) {
                return transaction;
            }
        }
        return null;
    }

    /** The transaction of that LOB and type, or null. */
    public static Transaction getTransaction(com.quatator.domXML.widgets.LOBCode lobCode, String type) {
        for (Transaction transaction : load()) {
            if (transaction.getLobCode() != null && transaction.getLobCode().getCode().equals(lobCode.getCode())
                    && type.equals(transaction.getType())) {
                return transaction;
            }
        }
        return null;
    }

    public static Transaction[] getAllTransactions() {
        return load().toArray(new Transaction[0]);
    }
}
