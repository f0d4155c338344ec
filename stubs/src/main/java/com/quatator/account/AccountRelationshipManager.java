// Stand-in for the host platform's com.quatator.account.AccountRelationshipManager: links between work items and
// accounts (work_item.related_account_id) and the account search index (table account_index).
package com.quatator.account;

import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AccountRelationshipManager {

    private final DatabaseResourceAgent dra;

    public AccountRelationshipManager(DatabaseResourceAgent dra) {
        this.dra = dra;
    }

    /** Re-points every work item of the source account to the target account. */
    public void updateWorkItemRelationships(Id fromAccountId, Id toAccountId) throws APException {
        try (PreparedStatement ps = dra.getConnection(false).prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                "UPDATE ${db_table_prefix}work_item SET related_account_id=? WHERE related_account_id=?"))) {
            ps.setInt(1, toAccountId.intValue());
            ps.setInt(2, fromAccountId.intValue());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new APException(e);
        }
    }

    /** @return the index that keeps each account's name and number for search */
    public static IAccountLookupProvider getAccountLookupProvider() {
        return (connection, account) -> {
            try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "MERGE INTO ${db_table_prefix}account_index (account_id, entity_name, account_number) KEY (account_id) VALUES (?,?,?)"))) {
                ps.setInt(1, account.getWorkItemId().intValue());
                ps.setString(2, account.getEntityName());
                ps.setString(3, account.getAccountNumber());
                ps.executeUpdate();
            }
        };
    }
}
