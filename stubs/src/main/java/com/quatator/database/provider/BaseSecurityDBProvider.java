// Stand-in for the host platform's com.quatator.database.provider.BaseSecurityDBProvider: base of the providers of the security tables.
package com.quatator.database.provider;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.shared.APException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the providers that read the security tables (role, permission, rolepermission) into model objects.
 */
public abstract class BaseSecurityDBProvider extends BaseDBProvider {

    protected SecurityModelFactory modelFactory = SecurityModelFactory.get();

    public BaseSecurityDBProvider() {
        super();
    }

    /**
     * @param dbResourceAgent the agent to share, or null to open one's own on {@link #getConnection(boolean)}
     */
    public BaseSecurityDBProvider(DatabaseResourceAgent dbResourceAgent) {
        super(dbResourceAgent);
    }

    /**
     * Opens the agent's connection (making an own agent when there is none).
     */
    protected void getConnection(boolean autoCommit) throws SQLException, SecurityException {
        if (dbResourceAgent == null) {
            dbResourceAgent = new DatabaseResourceAgent(this);
        }
        try {
            dbResourceAgent.getConnection(autoCommit);
        } catch (APException e) {
            throw SecurityException.createSecurityException(e);
        }
    }

    /**
     * Shares another provider's agent (and its open connection).
     */
    public void useDatabaseResourceAgent(DatabaseResourceAgent agent) {
        this.dbResourceAgent = agent;
    }

    /**
     * Reads a row's last-update columns for the model object; the platform's audit of them is not kept here.
     */
    protected void transferUpdateInfo(ResultSet resultSet, int lastUpdateColumn, int lastUpdateByColumn, Object target)
            throws SQLException {
        resultSet.getTimestamp(lastUpdateColumn);
        resultSet.getString(lastUpdateByColumn);
    }
}
