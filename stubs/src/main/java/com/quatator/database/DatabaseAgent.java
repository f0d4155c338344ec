// Stand-in for the host platform's com.quatator.database.DatabaseAgent: JDBC connections to the H2 database.
package com.quatator.database;

import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * Opens connections to the database named by the {@code db_url} setting and, once per URL, runs the
 * schema scripts named by {@code db_scripts} (class-path resources, tables created if missing).
 */
public class DatabaseAgent {

    private static final Logger LOGGER = Logger.getLogger(DatabaseAgent.class.getPackage().getName());

    private static final DatabaseAgent INSTANCE = new DatabaseAgent();

    private String preparedUrl;

    public static DatabaseAgent getDatabaseInstance() {
        return INSTANCE;
    }

    /** Replaces the {@code ${db_table_prefix}} and {@code ${db_current_time_function}} markers from the settings. */
    public static String databaseNormalizeSQLStatement(String sql) {
        AppProperties props = AppProperties.getAppProperties();
        return sql.replace("${db_table_prefix}", props.getStringProperty("db_table_prefix", ""))
            .replace("${db_current_time_function}", props.getStringProperty("db_current_time_function", "CURRENT_TIMESTAMP"));
    }

    public String normalizeSQLStatement(String sql) {
        return databaseNormalizeSQLStatement(sql);
    }

    public static InputStream stringToInputStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the LOB of the column as a stream (lobType 1 = CLOB, 2 = BLOB) */
    public InputStream getLOB(java.sql.ResultSet rs, int column, int lobType) throws SQLException {
        return lobType == 1 ? new ByteArrayInputStream(rs.getString(column).getBytes(StandardCharsets.UTF_8))
            : rs.getBinaryStream(column);
    }

    /** Streams the data into the LOB column of the row the key names (table without prefix); no such row is an error. */
    public void updateLOB(Connection connection, String table, String column, DatabaseKey key, InputStream data,
            int lobType, Object unused) throws SQLException, IOException {
        try (java.sql.PreparedStatement ps = connection.prepareStatement(normalizeSQLStatement("UPDATE ${db_table_prefix}"
                + table + " SET " + column + "=? WHERE " + key.getKeyColumn() + "=?"))) {
            byte[] bytes = data.readAllBytes();
            if (lobType == 1) {
                ps.setString(1, new String(bytes, StandardCharsets.UTF_8));
            } else {
                ps.setBytes(1, bytes);
            }
            ps.setString(2, key.toString());
            if (ps.executeUpdate() == 0) {
                throw new SQLException("No row in " + table + " with " + key.getKeyColumn() + " " + key);
            }
        }
    }

    /** @return a new connection, the schema prepared */
    public Connection getConnection() throws APException {
        AppProperties props = AppProperties.getAppProperties();
        String url = props.getStringProperty("db_url", "jdbc:h2:mem:intkit;DB_CLOSE_DELAY=-1");
        try {
            Connection connection = DriverManager.getConnection(url, props.getStringProperty("db_user", "sa"),
                props.getStringProperty("db_password", ""));
            prepare(url, connection);
            return connection;
        } catch (SQLException e) {
            throw new APException("Could not connect to " + url, e);
        }
    }

    private synchronized void prepare(String url, Connection connection) throws APException, SQLException {
        if (url.equals(preparedUrl)) {
            return;
        }
        String scripts = AppProperties.getAppProperties().getStringProperty("db_scripts", "platform-schema.sql,intkit-schema.sql");
        for (String script : scripts.split(",")) {
            runScript(connection, script.trim());
        }
        preparedUrl = url;
    }

    private void runScript(Connection connection, String resource) throws APException, SQLException {
        if (resource.isEmpty()) {
            return;
        }
        try (InputStream is = DatabaseAgent.class.getClassLoader().getResourceAsStream(resource)) {
            if (is == null) {
                LOGGER.warning("Database script not found: " + resource);
                return;
            }
            String text = normalizeSQLStatement(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            try (Statement statement = connection.createStatement()) {
                for (String sql : text.split(";\\s*(\\r?\\n|$)")) {
                    if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                        statement.execute(sql);
                    }
                }
            }
            LOGGER.info("Ran database script " + resource);
        } catch (IOException e) {
            throw new APException(e);
        }
    }

    /** @return the next id of the named key */
    public Integer createId(Connection connection, String keyName) throws APException {
        return new IDCreator(connection).createId(keyName);
    }
}
