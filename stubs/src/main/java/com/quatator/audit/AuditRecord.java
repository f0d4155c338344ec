// Stand-in for the host platform's com.quatator.audit.AuditRecord: one audit trail line, written to table audit_record.
package com.quatator.audit;

import com.quatator.database.DatabaseAgent;
import com.quatator.logging.LoggingManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class AuditRecord {

    private final String actor;
    private final String action;
    private final String primaryLink;
    private final String secondaryLink;
    private final String description;
    private boolean successFlag;

    private AuditRecord(String actor, String action, String primaryLink, String secondaryLink, String description,
            boolean successFlag) {
        this.actor = actor;
        this.action = action;
        this.primaryLink = primaryLink;
        this.secondaryLink = secondaryLink;
        this.description = description;
        this.successFlag = successFlag;
    }

    public static AuditRecord create(String realm, AuditLink actor, String action, AuditLink primaryTarget,
            AuditLink secondaryTarget, String description, boolean successFlag) {
        return new AuditRecord(String.valueOf(actor), action, String.valueOf(primaryTarget),
                String.valueOf(secondaryTarget), description, successFlag);
    }

    public void setSuccessFlag(boolean successFlag) {
        this.successFlag = successFlag;
    }

    /** Writes the record under the realm on a connection of its own; a failure is only logged. */
    public void write(String realm) {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                        "INSERT INTO ${db_table_prefix}audit_record (realm, actor, action, primary_link, secondary_link, description, success) VALUES (?,?,?,?,?,?,?)"))) {
            ps.setString(1, realm);
            ps.setString(2, actor);
            ps.setString(3, action);
            ps.setString(4, primaryLink);
            ps.setString(5, secondaryLink);
            ps.setString(6, description);
            ps.setBoolean(7, successFlag);
            ps.executeUpdate();
        } catch (Exception e) {
            LoggingManager.getLogger(AuditRecord.class.getPackage().getName()).warning("Audit record not written: " + e);
        }
    }
}
