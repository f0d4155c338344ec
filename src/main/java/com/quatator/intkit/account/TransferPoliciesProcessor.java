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
import java.util.HashSet;
import java.util.Set;

import javax.xml.soap.SOAPException;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * TransferPoliciesProcessor
 * Responsible for processing external policy (work item) transfers between accounts.  
 * If either local account doesn't exist then no operation occurs. 
 * The class uses SOAP.
 */
public class TransferPoliciesProcessor extends BaseSynchProcessor {

    private IWorkItem moveItems(Node soapBody, Id fromAccountId, Id toAccountId) throws ServiceException, APException, SQLException {

        IWorkItemManager accountManager = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
        
        ExternalRelationshipManager erm = new ExternalRelationshipManager(IExternalRelationshipConstants.WORK_ITEM_RELATIONSHIP_TYPE, getDatabaseResourceAgent());
        
        Set<Id> itemsToMove = new HashSet<Id>();
        
        // Each ns:submissionNumbers/ns:Entry text is an external item id. An empty node set leaves
        // itemsToMove empty, and the method returns null.
        NodeList externalItemIds = (NodeList) XPath.evaluate("ns:submissionNumbers/ns:Entry", ISOAPConstants.QUATATOR_INTEGRATION_DEFAULT_NS, soapBody, XPathConstants.NODESET);
        
        // Resolve each external item id to its internal id
        for (int itemIndex = 0; itemIndex < externalItemIds.getLength(); itemIndex++) {
            Node externalItem = externalItemIds.item(itemIndex);
            Id externalItemId = new Id(externalItem.getTextContent());
            // Item ids are resolved through a 'W' relationship manager, separate from the 'A'
            // manager used for account ids.
            Id internalItemId = erm.getRelatedInternalId(externalItemId);
            if (!IExternalRelationshipConstants.NULL_ID.equals(internalItemId)) {
                // Queue the internal id for this entry to be moved
                itemsToMove.add(internalItemId);
            } else {
            	LOGGER.info("Ignoring external item id: "+externalItemId+" for account internal id: "+fromAccountId+". No relationship found for this item.");
            }
        }
        // With no resolvable items, the method skips reading, moving, commit and audit, and the
        // caller returns an empty Account.
        if (itemsToMove.size() > 0) { // skipping in the event we don't have anything to work with
            String detailMsg = "Moved the following items for account internal id: "+fromAccountId+": "+itemsToMove;
            // First read the toAccount
            IWorkItem toAccount = accountManager.read(getDatabaseResourceAgent().getConnection(true), toAccountId, requestHelper.getSecurityProfile()); 
            // Then move the policies
            IWorkItem updatedAccount = ((IAccountManager) accountManager).moveWorkItems(getDatabaseResourceAgent(), fromAccountId, toAccountId, itemsToMove, getOwnerSecurityProfile(toAccount));
            // The commit follows the move, and the audit is written after the commit, so a failed
            // move is never audited as successful.
            getDatabaseResourceAgent().commit(this);
            writeAuditRecord(updatedAccount, detailMsg, true);
            LOGGER.info(detailMsg);
            return updatedAccount;
        }
    	LOGGER.info("No items to move for account internal id: "+fromAccountId);
        return null;    
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected SOAPResponse processRequest(SOAPRequest soapRequest) throws SOAPException, ServiceException {
        try {
            // Set that an external system operation is underway
            ExternalSystemUpdateOperation.setIsInEffect(true);
            // Setup helper objects needed to processRequest(..)
            initialize(soapRequest);
            Node soapBody = soapRequest.getSoapBody();
            
            Element fromIdNode = (Element) XPath.evaluate("ns:fromAccountPublicID", ISOAPConstants.QUATATOR_INTEGRATION_DEFAULT_NS, soapBody);
            Element toIdNode = (Element) XPath.evaluate("ns:toAccountPublicID", ISOAPConstants.QUATATOR_INTEGRATION_DEFAULT_NS, soapBody);

            // Null elements or empty text are rejected before any Id is built or any relationship
            // lookup runs.
            if (fromIdNode == null || toIdNode == null || StringUtilities.isEmpty(fromIdNode.getTextContent()) || StringUtilities.isEmpty(toIdNode.getTextContent()) ) {
                throw new ServiceException("Transfer policies/work items request missing from or to account elements");
            }
            
            // Retrieve the external id values for both accounts
            Id fromExternalAccountId = new Id(fromIdNode.getTextContent());
            Id toExternalAccountId = new Id(toIdNode.getTextContent());
            
            LOGGER.info("Attempting to move work items/policies for external from id: "+fromExternalAccountId+" and external to id: "+toExternalAccountId);
            
            ExternalRelationshipManager erm = new ExternalRelationshipManager(IExternalRelationshipConstants.ACCOUNT_RELATIONSHIP_TYPE, getDatabaseResourceAgent());
            Id fromInternalAccountId = erm.getRelatedInternalId(fromExternalAccountId);
            Id toInternalAccountId = erm.getRelatedInternalId(toExternalAccountId); 

            String detailMsg = "From account internal id: " + fromInternalAccountId + ", from account external id: " + fromExternalAccountId + ", to account internal id: " + toInternalAccountId + ", to account external id: " + toExternalAccountId;
            
            IWorkItem updatedToAccount = null;
            
            // If either account has no relationship, the request is logged as a warning and
            // answered with an empty Account. No exception is raised and nothing is rolled back.
            if (IExternalRelationshipConstants.NULL_ID.equals(fromInternalAccountId) || IExternalRelationshipConstants.NULL_ID.equals(toInternalAccountId)) {
                // If No account record is on file for the specified external account ids
                //  Then return an empty response to indicate there is nothing to do here
                LOGGER.warning("Moving policies/work items deferred because one or both accounts have no internal account ids on record. " + detailMsg);
            } else {
                LOGGER.info("Begin moving policies/work items. " + detailMsg);
                updatedToAccount = moveItems(soapBody, fromInternalAccountId, toInternalAccountId);
                LOGGER.info("End moving policies/work items. " + detailMsg);
            }
            APDataCollection updatedAccountDC = null;
            if (updatedToAccount != null) {
                updatedAccountDC = updatedToAccount.getDataCollection();
            }
            // Build a response message body with a full account data collection
            return SynchAccountProcessor.createAccountSOAPResponse(updatedAccountDC);
        } catch (APException e) {
            // Roll back transaction
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(e, getClass(), "processRequest");
            throw new ServiceException(e);
        } catch (SQLException e) {
            // Roll back transaction
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(e, getClass(), "processRequest");
            throw new ServiceException(e);
        } finally {
        	// Make sure the record is unlocked after the request
            unlock(recordLockOwner);
            // Clean-up transient database handles
            getDatabaseResourceAgent().closeDatabaseResources(this);
            // Clear this operation from the system
            ExternalSystemUpdateOperation.clear();
        }
    }
    
    /**
     * {@inheritDoc}
     */
@Override
protected AuditLink getAuditRecordSecondaryLink(IWorkItem item) {
	// Returns null, so audit records from this processor carry no secondary link.
	return null;
}
    
}
