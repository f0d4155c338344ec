// Stand-in for the host platform's work item status configuration: the statuses of table work_item_status.
package com.quatator.workitem.impl;

import com.quatator.database.DatabaseAgent;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the configured statuses (mnemonic and code) from the work_item_status table.
 */
public class WorkItemStatusManager implements IWorkItemStatusManager {

    private final Map<String, IWorkItemStatus> byMnemonic = new LinkedHashMap<String, IWorkItemStatus>();

    public WorkItemStatusManager() {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "SELECT status_code, mnemonic FROM ${db_table_prefix}work_item_status"));
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                byMnemonic.put(rs.getString(2), new WorkItemStatus(rs.getInt(1), rs.getString(2)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the work item statuses", e);
        }
    }

    public IWorkItemStatus get(String mnemonic) {
        return byMnemonic.get(mnemonic);
    }

    /** @return the status with that code, or null */
    public IWorkItemStatus get(int code) {
        for (IWorkItemStatus status : byMnemonic.values()) {
            if (status.getStatusCodeValue().intValue() == code) {
                return status;
            }
        }
        return null;
    }
}
