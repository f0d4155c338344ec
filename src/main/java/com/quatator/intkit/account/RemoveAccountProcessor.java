/*
 * Handles a SOAP request that soft-deletes an account identified by its external public id. The id
 * is mapped to an internal account through the account relationship records. When a mapping
 * exists, the account is read, soft-deleted under its owner's security profile, committed and
 * audited; otherwise the request is only logged as deferred. Either way the response is a
 * removeAccount element that echoes the requested external id, so it does not show whether
 * anything was removed. The external-update mark, rollback on failure, unlock and resource cleanup
 * follow the same pattern as the other synch processors here.
 */
package com.quatator.intkit.account;

import com.quatator.audit.AuditLink;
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
import com.quatator.ws.soap.SOAPElementItem;
import com.quatator.ws.soap.SOAPRequest;
import com.quatator.ws.soap.SOAPResponse;

import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for handling requests to delete AccountWorkItems.
 *
 */
public class RemoveAccountProcessor extends BaseSynchProcessor {
    
    // QName of the SOAP message response 
    private static final QName REMOVE_ACCOUNT_QNAME = new QName("http://www.quatator.com/application/integration/v100/", "removeAccount", "ns");
    // QName of the PublicID in the response message
    private static final QName ACCOUNT_PUBLIC_ID_QNAME = new QName("http://www.quatator.com/application/integration/v100/", "accountPublicID", "ns");
 
    /**
     * This is where we do the heavy lifting to process the <code>SOAPRequest</code>. 
     */
    @Override
    protected SOAPResponse processRequest(final SOAPRequest soapRequest) throws SOAPException, ServiceException {
        try {
            ExternalSystemUpdateOperation.setIsInEffect(true);
            initialize(soapRequest);
            Node soapBody = soapRequest.getSoapBody();
            Element accountIdNode = (Element) XPath.evaluate("ns:accountPublicID",
                                                             ISOAPConstants.QUATATOR_INTEGRATION_DEFAULT_NS, soapBody);
            // A missing element or blank text fails the request with a ServiceException before the
            // relationship lookup; the finally block still runs.
            if (accountIdNode == null || StringUtilities.isEmpty(accountIdNode.getTextContent())) {
                throw new ServiceException("Remove account request missing account id element");
            }
            Id externalAccountId = new Id(accountIdNode.getTextContent());

            LOGGER.info("Attempting to remove accounts for external id: " + externalAccountId);
            // Get the relationship manager to determine if we know about the external id
            ExternalRelationshipManager erm = new ExternalRelationshipManager(IExternalRelationshipConstants.ACCOUNT_RELATIONSHIP_TYPE, getDatabaseResourceAgent());
            // NULL_ID here means the external id has no internal account on record.
            Id internalAccountId = erm.getRelatedInternalId(externalAccountId);

            String detailMsg = "Account internal id: " + internalAccountId + ", account external id: " + externalAccountId;

            // only remove when the external id maps to an internal account
            if (!IExternalRelationshipConstants.NULL_ID.equals(internalAccountId)) {
                LOGGER.info("Begin removing account. " + detailMsg);
 
                IWorkItemManager accountManager = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
                // One connection serves both the read and the soft delete, and the agent then
                // commits that work.
                Connection connection = getDatabaseResourceAgent().getConnection(false);
                IWorkItem accountToRemove = accountManager.read(connection,
                                                     internalAccountId, requestHelper.getSecurityProfile());
                // The account is read under the requester's profile but soft-deleted under the
                // profile of the account's owner.
                accountManager.softDelete(connection, accountToRemove, getOwnerSecurityProfile(accountToRemove));
                // The commit comes before the audit record is written.
                getDatabaseResourceAgent().commit(this);
                String msg = "Account removal applied. " + detailMsg;
                writeAuditRecord(accountToRemove, msg, true);
                LOGGER.info("End removing account. " + detailMsg);
            } else {
                LOGGER.warning("Remove account operation deferred because the incoming external account id had no internal account ids on record. " + detailMsg);
            }
            // Finally, build the response
            // The response echoes the external account id back to the client
            SOAPResponse soapResponse = new SOAPResponse(new SOAPElementItem[0]);
            // This builds a body of ns:removeAccount containing ns:accountPublicID, whose text is
            // the external id from the request.
            SOAPElement removeAccountElement = new SOAPElementItem(REMOVE_ACCOUNT_QNAME).appendTo(soapResponse.getSoapMessage().getSOAPBody());
            SOAPElementItem accountIdElement = new SOAPElementItem(ACCOUNT_PUBLIC_ID_QNAME, externalAccountId);
            accountIdElement.appendTo(removeAccountElement);
            return soapResponse;
        } catch (APException e) {
            // Application and SQL failures roll back the uncommitted work, are logged and are
            // rethrown as ServiceException.
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(e, this.getClass(), "processRequest");
            throw new ServiceException(e);
        } catch (SQLException e) {
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(e, this.getClass(), "processRequest");
            throw new ServiceException(e);
        } finally {
            // Unlocking and cleanup run on every exit, including the validation failure.
            unlock(recordLockOwner);
            getDatabaseResourceAgent().closeDatabaseResources(this);
            ExternalSystemUpdateOperation.clear();
        }
    }

    /**
     * No secondary audit link is provided for account removal.
     * 
     * @param workItem unused
     * @return always null
     * @see com.quatator.intkit.core.synch.BaseSynchProcessor#getAuditRecordSecondaryLink(com.quatator.workitem.model.IWorkItem)
     */
    @Override
    protected AuditLink getAuditRecordSecondaryLink(final IWorkItem workItem) {
        
        // Account removal audit records get no secondary link.
        return null;
    }
}
