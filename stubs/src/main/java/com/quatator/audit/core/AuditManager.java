// Stand-in for the host platform's com.quatator.audit.core.AuditManager: writes audit events to table audit_event.
package com.quatator.audit.core;

import com.quatator.audit.core.events.AuditEventFactory;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AuditManager {

    private static final AuditEventFactory FACTORY = new AuditEventFactory();

    private final DatabaseResourceAgent dra;

    public AuditManager(DatabaseResourceAgent dra) {
        this.dra = dra;
    }

    public static AuditEventFactory getAuditEventFactory() {
        return FACTORY;
    }

    /** Writes one row for the event as it is now. */
    public void persist(BaseAuditEvent event) throws APException {
        try {
            dra.getConnection(false);
            PreparedStatement ps = dra.getPreparedStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "INSERT INTO ${db_table_prefix}audit_event (event_type, work_item_id, created_by, group_name, detail) VALUES (?,?,?,?,?)"));
            ps.setString(1, event.getEventType());
            ps.setString(2, String.valueOf(event.getWorkItemId()));
            ps.setString(3, event.getCreatedBy());
            ps.setString(4, event.getGroupName());
            ps.setString(5, event.getDetail());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new APException(e);
        }
    }
}
