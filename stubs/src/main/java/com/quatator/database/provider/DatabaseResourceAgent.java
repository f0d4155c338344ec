// Stand-in for the host platform's com.quatator.database.provider.DatabaseResourceAgent: one unit of database work.
package com.quatator.database.provider;

import com.quatator.database.DatabaseAgent;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one connection with the statements opened on it. An agent made for an owner opens its own
 * connection when first asked; only that owner's {@link #closeDatabaseResources(Object)} ends it,
 * committing what was not rolled back. An agent made on a given connection never commits or closes it.
 */
public class DatabaseResourceAgent {

    private final Object owner;

    private final boolean ownsConnection;

    private Connection connection;

    private final List<Statement> statements = new ArrayList<Statement>();

    public DatabaseResourceAgent(Object owner) {
        this.owner = owner;
        this.ownsConnection = true;
    }

    public DatabaseResourceAgent(Connection connection) {
        this.owner = null;
        this.ownsConnection = false;
        this.connection = connection;
    }

    /** @return the agent's connection, opened with the given auto-commit mode when there is none yet */
    public Connection getConnection(boolean autoCommit) throws APException, SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DatabaseAgent.getDatabaseInstance().getConnection();
            connection.setAutoCommit(autoCommit);
        }
        return connection;
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        if (connection == null) {
            throw new SQLException("No connection is open");
        }
        PreparedStatement statement = connection.prepareStatement(sql);
        statements.add(statement);
        return statement;
    }

    public ResultSet executeQuery(PreparedStatement statement) throws SQLException {
        return statement.executeQuery();
    }

    /** @return true once committed (or when there was nothing to commit) */
    public boolean commit(Object caller) throws APException {
        try {
            if (connection != null && !connection.getAutoCommit()) {
                connection.commit();
            }
            return true;
        } catch (SQLException e) {
            throw new APException(e);
        }
    }

    public void rollback(Object caller) {
        try {
            if (connection != null && !connection.isClosed() && !connection.getAutoCommit()) {
                connection.rollback();
            }
        } catch (SQLException e) {
            // nothing left to undo
        }
    }

    /** Closes the statements; with closeConnection as {@link #closeDatabaseResources(Object)}. */
    public void closeDatabaseResources(Object caller, boolean closeConnection) {
        if (closeConnection) {
            closeDatabaseResources(caller);
        } else {
            for (Statement statement : statements) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    // already closed
                }
            }
            statements.clear();
        }
    }

    /** Closes the statements; the owner's call also commits and closes its own connection. */
    public void closeDatabaseResources(Object caller) {
        for (Statement statement : statements) {
            try {
                statement.close();
            } catch (SQLException e) {
                // already closed
            }
        }
        statements.clear();
        if (ownsConnection && caller == owner && connection != null) {
            try {
                if (!connection.isClosed()) {
                    if (!connection.getAutoCommit()) {
                        connection.commit();
                    }
                    connection.close();
                }
            } catch (SQLException e) {
                // the connection is gone either way
            }
            connection = null;
        }
    }
}
