// Stand-in for the host platform's com.quatator.turnstile.SnippetDataManager: the snippet data of a work item (table snippet_data).
package com.quatator.turnstile;

import com.quatator.database.DatabaseAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom2.input.SAXBuilder;

/**
 * Reads the snippet data stored for a work item when it was made from recognised forms:
 * {@code <SnippetData><snippet><confidencescore/></snippet><pagesToProcess fileName="...">0,1</pagesToProcess>...</SnippetData>}.
 */
public class SnippetDataManager {

    /** @return the work item's snippet data, or null when it has none */
    public APDataCollection getSnippetDataCollection(int workItemId) throws APException {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                        "SELECT snippet_xml FROM ${db_table_prefix}snippet_data WHERE work_item_id=?"))) {
            ps.setInt(1, workItemId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new APDataCollection("SnippetData", new SAXBuilder().build(new StringReader(rs.getString(1)))) : null;
            }
        } catch (Exception e) {
            throw e instanceof APException ? (APException) e : new APException(e);
        }
    }
}
