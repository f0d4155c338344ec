// Stand-in for the host platform's com.quatator.database.provider.BaseDBProvider: base of table providers.
package com.quatator.database.provider;

import com.quatator.database.DatabaseAgent;

/**
 * Base of the classes that read and write a table: holds the resource agent and builds plain SQL.
 */
public class BaseDBProvider {

    protected static final DatabaseAgent databaseAgent = DatabaseAgent.getDatabaseInstance();

    protected DatabaseResourceAgent dbResourceAgent;

    public BaseDBProvider() {
        this.dbResourceAgent = new DatabaseResourceAgent(this);
    }

    public BaseDBProvider(DatabaseResourceAgent dbResourceAgent) {
        this.dbResourceAgent = dbResourceAgent;
    }

    public DatabaseResourceAgent getDatabaseResourceAgent() {
        return dbResourceAgent;
    }

    /** Ends this provider's unit of work: its own agent commits and closes the connection. */
    public void close() {
        dbResourceAgent.closeDatabaseResources(this);
    }

    protected static String[] combineColumnNames(String keyColumn, String[] columns) {
        String[] all = new String[columns.length + 1];
        all[0] = keyColumn;
        System.arraycopy(columns, 0, all, 1, columns.length);
        return all;
    }

    /** SELECT key and columns FROM table [WHERE key=?]. */
    protected static String buildSelectStatement(String table, String keyColumn, String[] columns) {
        String[] selected = keyColumn == null ? columns : combineColumnNames(keyColumn, columns);
        return buildSelectStatementExt(table, keyColumn == null ? null : new String[] {keyColumn}, selected);
    }

    /** SELECT columns FROM table [WHERE k1=? AND k2=? ...]. */
    protected static String buildSelectStatementExt(String table, String[] keyColumns, String[] columns) {
        return "SELECT " + String.join(", ", columns) + " FROM ${db_table_prefix}" + table + where(keyColumns);
    }

    /** INSERT INTO table (key, columns) VALUES (?, ...). */
    protected static String buildInsertStatement(String table, String keyColumn, String[] columns) {
        String[] inserted = keyColumn == null ? columns : combineColumnNames(keyColumn, columns);
        return "INSERT INTO ${db_table_prefix}" + table + " (" + String.join(", ", inserted) + ") VALUES ("
            + String.join(", ", java.util.Collections.nCopies(inserted.length, "?")) + ")";
    }

    protected static String buildInsertStatementExt(String table, String[] keyColumns, String[] columns) {
        String[] inserted = columns;
        if (keyColumns != null) {
            inserted = new String[keyColumns.length + columns.length];
            System.arraycopy(keyColumns, 0, inserted, 0, keyColumns.length);
            System.arraycopy(columns, 0, inserted, keyColumns.length, columns.length);
        }
        return buildInsertStatement(table, null, inserted);
    }

    /** DELETE FROM table WHERE k1=? AND k2=? .... */
    protected static String buildDeleteStatement(String table, String[] keyColumns) {
        return "DELETE FROM ${db_table_prefix}" + table + where(keyColumns);
    }

    private static String where(String[] keyColumns) {
        if (keyColumns == null || keyColumns.length == 0) {
            return "";
        }
        return " WHERE " + String.join("=? AND ", keyColumns) + "=?";
    }
}
