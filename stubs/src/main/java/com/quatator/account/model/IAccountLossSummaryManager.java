// Stand-in for the host platform's com.quatator.account.model.IAccountLossSummaryManager: keeps an account's loss summary.
package com.quatator.account.model;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

public interface IAccountLossSummaryManager {

    void createOrUpdateLossSummaryInfo(APDataCollection accountData) throws APException;
}
