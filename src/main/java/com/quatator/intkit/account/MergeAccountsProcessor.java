/*
 * Handles a SOAP request that merges one account into another. The two external public ids in the
 * request body are mapped to internal account ids through the account external-relationship
 * records. When both ids map, the target account is read, the merge runs, the transaction commits
 * and an audit record is written; otherwise the request is only logged as deferred. The response
 * is built from the merged account's data, or from null when no merge ran. While the request runs,
 * an external-system update is marked as in effect, and the finally block always unlocks, closes
 * database resources and clears that mark.
 */
package com.quatator.intkit.account;

import com.quatator.account.model.IAccountManager;
import com.quatator.audit.AuditLink;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.ExternalRelationshipManager;
import com.quatator.intkit.core.external.ExternalSystemUpdateOperation;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.intkit.core.synch.BaseSynchProcessor;
import com.quatator.logging.ExceptionLogger;
import com.quatator.service.ServiceException;
import com.quatator.service.xml.XPath;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.ws.soap.ISOAPConstants;
import com.quatator.ws.soap.SOAPRequest;
import com.quatator.ws.soap.SOAPResponse;

import java.sql.SQLException;

import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Processes incoming soap requests to merge two accounts.
 *
 */
public class MergeAccountsProcessor extends BaseSynchProcessor {

    /**
     * Reads the from and to account ids from the request, merges the accounts when both are known
     * internally and returns the updated account. We catch any latent failures and then assume
     * responsibility for rolling back the transaction.
     * {@inheritDoc}
     */
    @Override
    protected SOAPResponse processRequest(final SOAPRequest soapRequest) throws SOAPException, ServiceException {
        try {
            ExternalSystemUpdateOperation.setIsInEffect(true);
            initialize(soapRequest);
            Node soapBody = soapRequest.getSoapBody();
            Element fromIdNode = (Element) XPath.evaluate("ns:fromAccountPublicID",
                            ISOAPConstants.QUATATOR_INTEGRATION_DEFAULT_NS, soapBody);
            Element toIdNode = (Element) XPath.evaluate("ns:toAccountPublicID",
                            ISOAPConstants.QUATATOR_INTEGRATION_DEFAULT_NS, soapBody);
            // Both elements must exist and hold non-blank text; otherwise the request fails with a
            // ServiceException before any database lookup, and the finally block still runs.
            if (fromIdNode == null || toIdNode == null || StringUtilities.isEmpty(fromIdNode.getTextContent()) || StringUtilities.isEmpty(toIdNode.getTextContent())) {
                throw new ServiceException("Merge accounts request missing from or to account elements");
            }
            Id fromExternalAccountId = new Id(fromIdNode.getTextContent());
            Id toExternalAccountId = new Id(toIdNode.getTextContent());

            LOGGER.info("Attempting to merge accounts for external from id: " + fromExternalAccountId + " and external to id: " + toExternalAccountId);
            // Get the relationship manager to determine if we know about the external ids
            ExternalRelationshipManager erm = new ExternalRelationshipManager(IExternalRelationshipConstants.ACCOUNT_RELATIONSHIP_TYPE, getDatabaseResourceAgent());
            // The check below treats NULL_ID as the result for an external id with no internal
            // mapping.
            Id fromInternalAccountId = erm.getRelatedInternalId(fromExternalAccountId);
            Id toInternalAccountId = erm.getRelatedInternalId(toExternalAccountId);

            String detailMsg = "From account internal id: " + fromInternalAccountId + ", from account external id: " + fromExternalAccountId 
                    + ", to account internal id: " + toInternalAccountId + ", to account external id: " + toExternalAccountId;
            
            IWorkItem updatedToAccount = null; 
            // Both ids must map: if the from id maps but the to id returns NULL_ID, the warning
            // branch runs, nothing is merged and updatedToAccount stays null.
            if (!IExternalRelationshipConstants.NULL_ID.equals(fromInternalAccountId) && !IExternalRelationshipConstants.NULL_ID.equals(toInternalAccountId)) {
                LOGGER.info("Begin merging accounts. " + detailMsg);
                IWorkItemManager accountManager = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
                // This read, made under the requester's profile, is only used to find the target
                // account's owner, whose profile is passed to mergeAccount; the merge result then
                // replaces it.
                updatedToAccount = accountManager.read(getDatabaseResourceAgent().getConnection(false), toInternalAccountId, requestHelper.getSecurityProfile());
                updatedToAccount = ((IAccountManager) accountManager).mergeAccount(getDatabaseResourceAgent(), fromInternalAccountId, toInternalAccountId, getOwnerSecurityProfile(updatedToAccount));
                // The merge is committed before the audit record is written.
                getDatabaseResourceAgent().commit(this);
                String msg = "Account merge operation applied. " + detailMsg;
                writeAuditRecord(updatedToAccount, msg, true);
                LOGGER.info("End merging accounts. " + detailMsg);
            } else {
                LOGGER.warning("Merge accounts deferred because one or both accounts have no internal account ids on record. " + detailMsg);
            }
            APDataCollection updatedAccountDC = null;
            if (null != updatedToAccount) {
                updatedAccountDC = updatedToAccount.getDataCollection();
            }
            // A null data collection is passed when no merge took place, so the response then
            // carries no account data from this method.
            return SynchAccountProcessor.createAccountSOAPResponse(updatedAccountDC);
        } catch (APException e) {
            // Application and SQL failures roll back the uncommitted work, are logged and are
            // rethrown wrapped in a ServiceException.
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(e, this.getClass(), "processRequest");
            throw new ServiceException(e);
        } catch (SQLException e) {
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(e, this.getClass(), "processRequest");
            throw new ServiceException(e);
        } finally {
            // recordLockOwner is inherited state; unlocking here covers every exit, including the
            // early validation failure.
            unlock(recordLockOwner);
            getDatabaseResourceAgent().closeDatabaseResources(this);
            ExternalSystemUpdateOperation.clear();
        }
    }

    /**
     * {@inheritDoc}
     * @see com.quatator.intkit.core.synch.BaseSynchProcessor#getAuditRecordSecondaryLink
     * (com.quatator.workitem.model.IWorkItem)
     */
    @Override
    protected AuditLink getAuditRecordSecondaryLink(final IWorkItem item) {

        // Merge audit records get no secondary link.
        return null;
    }

}
