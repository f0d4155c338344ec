// Stand-in for the host platform's com.quatator.domXML.web.APDOMDBManager: each work item's data collection kept in table ap_data_collection.
package com.quatator.domXML.web;

import com.quatator.database.DatabaseAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Reads and stores the current document of a work item's data collection, keyed by the work item id
 * (the collection's id). The data type (1 a line-of-business item, 5 raw account data, ...) is kept
 * with the row. Made with no connection (or a null one) it opens its own, auto-committing, until close().
 */
public class APDOMDBManager {

    private Connection connection;

    private final boolean ownConnection;

    public APDOMDBManager() {
        this(null);
    }

    public APDOMDBManager(Connection connection) {
        this.connection = connection;
        this.ownConnection = connection == null;
    }

    private Connection connection() throws APException {
        if (connection == null) {
            connection = DatabaseAgent.getDatabaseInstance().getConnection();
        }
        return connection;
    }

    /** @return the stored data collection of the work item, or null when none is stored */
    public APDataCollection get(int workItemId) throws APException {
        try (PreparedStatement ps = connection().prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                "SELECT collection_name, xml_data FROM ${db_table_prefix}ap_data_collection WHERE work_item_id=?"))) {
            ps.setInt(1, workItemId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                APDataCollection data = new APDataCollection(rs.getString(1), new SAXBuilder().build(new StringReader(rs.getString(2))));
                data.setId(workItemId);
                return data;
            }
        } catch (SQLException | JDOMException | IOException e) {
            throw new APException("Cannot read the data collection of work item " + workItemId, e);
        }
    }

    /** @return the stored data collection of the work item (the data type is the one it was stored with) */
    public APDataCollection get(int workItemId, int dataType) throws APException {
        return get(workItemId);
    }

    /** Stores the collection's current document under its id, keeping the stored data type (1 if new). */
    public void persist(APDataCollection data, String user) throws APException {
        persist(data, user, -1);
    }

    public void persist(APDataCollection data, String user, int dataType) throws APException {
        if (data.getId() <= 0) {
            throw new APException("The data collection " + data.getName() + " has no work item id");
        }
        String xml = new XMLOutputter().outputString(data.getCurrentDocument());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (PreparedStatement update = connection().prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                "UPDATE ${db_table_prefix}ap_data_collection SET collection_name=?, xml_data=?, last_update_by=?,"
                    + " last_update_time=?, data_type=COALESCE(?, data_type) WHERE work_item_id=?"));
                PreparedStatement insert = connection().prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "INSERT INTO ${db_table_prefix}ap_data_collection (collection_name, xml_data, last_update_by,"
                        + " last_update_time, data_type, work_item_id) VALUES (?,?,?,?,?,?)"))) {
            for (PreparedStatement ps : new PreparedStatement[] {update, insert}) {
                ps.setString(1, data.getName());
                ps.setString(2, xml);
                ps.setString(3, user);
                ps.setTimestamp(4, now);
                ps.setObject(5, dataType < 0 ? (ps == insert ? Integer.valueOf(1) : null) : Integer.valueOf(dataType),
                    java.sql.Types.INTEGER);
                ps.setInt(6, data.getId());
            }
            if (update.executeUpdate() == 0) {
                insert.executeUpdate();
            }
            data.setDirtyFlag(false);
        } catch (SQLException e) {
            throw new APException("Cannot store the data collection of work item " + data.getId(), e);
        }
    }

    /** Closes the connection it opened itself. */
    public void close() {
        if (ownConnection && connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // already gone
            }
            connection = null;
        }
    }
}
