// Stand-in for the host platform's com.quatator.database.TranManager: hands out a connection (the platform's data source; here setting db_url).
package com.quatator.database;

import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.SQLException;

public class TranManager {

    private Connection connection;

    public Connection getConnectionByJNDI() throws APException {
        if (connection == null) {
            connection = DatabaseAgent.getDatabaseInstance().getConnection();
        }
        return connection;
    }

    public void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // nothing to release
        }
        connection = null;
    }
}
