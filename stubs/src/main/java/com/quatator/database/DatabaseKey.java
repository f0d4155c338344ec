// Stand-in for the host platform's com.quatator.database.DatabaseKey: the key value and key column of a table row.
package com.quatator.database;

import com.quatator.id.Id;

/**
 * Names one row: the value of its key column. {@link #toString()} gives the key value.
 */
public class DatabaseKey {

    private final Object keyValue;
    private final String keyColumn;

    /** A key on the given column. */
    public DatabaseKey(Id value, String keyColumn) {
        this.keyValue = value;
        this.keyColumn = keyColumn;
    }

    /** A numeric key (the column is the table's own id column). */
    public DatabaseKey(int value) {
        this(new Id(value), null);
    }

    public Object getKeyValue() {
        return keyValue;
    }

    /** @return the key column, null for a numeric key */
    public String getKeyColumn() {
        return keyColumn;
    }

    @Override
    public String toString() {
        return String.valueOf(keyValue);
    }
}
