// Stand-in for the host platform's com.quatator.database.IDCreator: hands out the next id of a named key.
package com.quatator.database;

import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Next ids per key name, kept in the {@code id_sequence} table.
 */
public class IDCreator {

    private final Connection connection;

    public IDCreator(Connection connection) {
        this.connection = connection;
    }

    public Integer createId(String keyName) throws APException {
        String table = DatabaseAgent.databaseNormalizeSQLStatement("${db_table_prefix}id_sequence");
        try {
            int next = 1;
            try (PreparedStatement select = connection.prepareStatement("SELECT next_value FROM " + table + " WHERE key_name=? FOR UPDATE")) {
                select.setString(1, keyName);
                try (ResultSet rs = select.executeQuery()) {
                    if (rs.next()) {
                        next = rs.getInt(1);
                    }
                }
            }
            String sql = next == 1 ? "INSERT INTO " + table + " (next_value, key_name) VALUES (?,?)"
                : "UPDATE " + table + " SET next_value=? WHERE key_name=?";
            try (PreparedStatement update = connection.prepareStatement(sql)) {
                update.setInt(1, next + 1);
                update.setString(2, keyName);
                update.executeUpdate();
            }
            return next;
        } catch (SQLException e) {
            throw new APException(e);
        }
    }
}
