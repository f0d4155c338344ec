// Stand-in for the host platform's com.quatator.account.model.IAccountLookupProvider: the account search index.
package com.quatator.account.model;

import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.SQLException;

public interface IAccountLookupProvider {

    void indexAccount(Connection connection, IAccount account) throws APException, SQLException;
}
