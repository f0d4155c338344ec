// Stand-in for the host platform's com.quatator.database.locking.RecordLockManager: record locks kept in table record_lock.
package com.quatator.database.locking;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RecordLockManager {

    private final int lockType;
    private final DatabaseResourceAgent dra;

    public RecordLockManager(int lockType, DatabaseResourceAgent dra) {
        this.lockType = lockType;
        this.dra = dra;
    }

    /** Locks the record for the owner unless another owner holds it. */
    public RecordLock acquireLock(DatabaseKey key, Id ownerId, Id subjectId, String fullName) throws APException {
        try {
            dra.getConnection(false);
            PreparedStatement query = dra.getPreparedStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "SELECT owner_id FROM ${db_table_prefix}record_lock WHERE lock_type=? AND record_key=?"));
            query.setInt(1, lockType);
            query.setString(2, String.valueOf(key));
            ResultSet rs = dra.executeQuery(query);
            if (rs.next()) {
                return new RecordLock(String.valueOf(ownerId).equals(rs.getString(1)) ? 1 : 0);
            }
            PreparedStatement insert = dra.getPreparedStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "INSERT INTO ${db_table_prefix}record_lock (lock_type, record_key, owner_id, subject_id, full_name) VALUES (?,?,?,?,?)"));
            insert.setInt(1, lockType);
            insert.setString(2, String.valueOf(key));
            insert.setString(3, String.valueOf(ownerId));
            insert.setString(4, String.valueOf(subjectId));
            insert.setString(5, fullName);
            insert.executeUpdate();
            return new RecordLock(1);
        } catch (SQLException e) {
            throw new APException(e);
        }
    }

    /** Releases every lock of the owner. */
    public void releaseLocks(Id ownerId) throws APException {
        try {
            dra.getConnection(false);
            PreparedStatement delete = dra.getPreparedStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "DELETE FROM ${db_table_prefix}record_lock WHERE lock_type=? AND owner_id=?"));
            delete.setInt(1, lockType);
            delete.setString(2, String.valueOf(ownerId));
            delete.executeUpdate();
        } catch (SQLException e) {
            throw new APException(e);
        }
    }
}
