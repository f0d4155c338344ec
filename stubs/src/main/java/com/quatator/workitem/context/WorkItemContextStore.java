// Stand-in for the host platform's com.quatator.workitem.context.WorkItemContextStore: loads a request's work item.
package com.quatator.workitem.context;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.WorkItemType;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the transaction named by the request (parameter TRANSACTION_NAME) and reads its work item.
 */
public final class WorkItemContextStore {

    private WorkItemContextStore() {
    }

    /** @return the transaction the request names, or null */
    public static Transaction getTransaction(HttpServletRequest request) {
        String name = request.getParameter("TRANSACTION_NAME");
        return name == null ? null : TransactionDefinitionManager.getTransaction(name);
    }

    public static WorkItemContext load(Id workItemId, Transaction transaction, DatabaseResourceAgent dra,
            ISecurityProfile securityProfile) throws APException {
        WorkItemType type = transaction == null ? WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE : transaction.getWorkItemType();
        try {
            return new WorkItemContext(
                WorkItemFactory.createWorkItemManager(type).read(dra.getConnection(true), workItemId, securityProfile));
        } catch (java.sql.SQLException e) {
            throw new APException(e);
        }
    }
}
