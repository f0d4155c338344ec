/*
 * Handles a SOAP request that sets the status of the work item tied to a submission number. It
 * reads the submission number and status text from the request body and maps the submission number
 * to an internal work item id through the external relationship table. It then reads the work
 * item, sets its new status and persists it. Any of the three listed exception types rolls back
 * the database work and is rethrown as a ServiceException. The external-update flag is set for the
 * whole call and cleared in the finally block. The audit link method ties integration work items
 * to their external id.
 */
package com.quatator.intkit.job;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.ExternalRelationshipManager;
import com.quatator.intkit.core.external.ExternalSystemUpdateOperation;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.intkit.core.synch.BaseSynchProcessor;
import com.quatator.intkit.core.workitem.IntegrationWorkItem;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.service.ServiceException;
import com.quatator.service.xml.XPath;
import com.quatator.shared.APException;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.IWorkItemStatusManager;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.ws.soap.SOAPElementItem;
import com.quatator.ws.soap.SOAPRequest;
import com.quatator.ws.soap.SOAPResponse;

import java.sql.SQLException;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ChangePolicyStatus is the implementation class for the job that changes the status of the work item
 * related to a submission number.
 *
 */
public class ChangePolicyStatus extends BaseSynchProcessor {
    /** The logger for this class. The logger is named using the package prefix for all classes used internally by this type. */
    private static final Logger LOGGER = LoggingManager.getLogger(ChangePolicyStatus.class.getPackage().getName());

    /**
     * The parameter element of the SOAPResponse is a constant containing the namespace, the local name parameter and the prefix ns.
     */
    private static final QName PARAMETER = new QName("http://integration.example/application/integration/v100/", "parameter", "ns");

    /**
     * {@inheritDoc}
     */
    @Override
    protected SOAPResponse processRequest(SOAPRequest soapRequest) throws SOAPException, ServiceException {
        try {
            // The flag is set before any work starts; the finally block clears it on success and
            // on failure alike.
            ExternalSystemUpdateOperation.setIsInEffect(true);

            initialize(soapRequest);
            ExternalRelationshipManager erm =
                    new ExternalRelationshipManager(IExternalRelationshipConstants.WORK_ITEM_RELATIONSHIP_TYPE, getDatabaseResourceAgent());
            // The local-name() test matches the element whatever namespace prefix the caller used;
            // the result is cast to Element, so a matching non-element node fails with
            // ClassCastException.
            XPath path = new XPath("//*[local-name() = 'submissionNumber']");
            Node node = path.evaluate(soapRequest.getSoapBody()) ;
            String submissionNumber = ((Element)node).getTextContent();
            
            path = new XPath("//*[local-name() = 'status']");
            node = path.evaluate(soapRequest.getSoapBody()) ;
            String status = ((Element)node).getTextContent();
            
            // The submission number is used as the external id to find the related internal work
            // item id.
            Id  wiId = erm.getRelatedInternalId(new Id(submissionNumber)); 
            
            // When the id is -1 or below, no work item is touched, but the same empty response is
            // still returned below.
            if(wiId.intValue() > -1 && status != null) {
            	IWorkItemManager wim = WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
            	IWorkItem wi = wim.read(getDatabaseResourceAgent().getConnection(true), wiId,
            	                requestHelper.getSecurityProfile());
            
                IWorkItemStatusManager wiStatusMgr = WorkItemFactory.createWorkItemStatusManager();
                
                // The raw status text from the request is looked up by the status manager and is
                // passed unchanged.
                wi.setWorkItemStatus(wiStatusMgr.get(status));
            	LOGGER.info("Changing WI Status for WI " + wiId + " to " + status);
                // The work item is persisted through the same resource agent that a later catch
                // rolls back.
                wim.persist(getDatabaseResourceAgent().getConnection(true), wi, requestHelper.getSecurityProfile());

            }
          
            // The response body carries only one empty parameter element, whether or not a status
            // was changed.
            final SOAPResponse soapResponse = new SOAPResponse(new SOAPElementItem[0]);
            new SOAPElementItem(PARAMETER).appendTo(soapResponse.getSoapMessage().getSOAPBody());

            return soapResponse;
        } catch (final WorkItemException exception) {
            // All three catches do the same thing: roll back, log, then wrap. SOAPException,
            // ServiceException and runtime exceptions skip the rollback and propagate as thrown.
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(exception, getClass(), "processRequest");
            throw new ServiceException(exception);
        } catch (final SQLException exception) {
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(exception, getClass(), "processRequest");
            throw new ServiceException(exception);
        } catch (final APException exception) {
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(exception, getClass(), "processRequest");
            throw new ServiceException(exception);
        } finally {
            ExternalSystemUpdateOperation.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AuditLink getAuditRecordSecondaryLink(IWorkItem item) {
        // Stays null for any item that is not an IntegrationWorkItem.
        AuditLink secondaryTargetLink = null;
        if (item instanceof IntegrationWorkItem) {
            // The link pairs the item's external id, labelled as the submission number, with the
            // remote address of the calling request.
            secondaryTargetLink =
                    AuditLink.create(((IntegrationWorkItem) item).getExternalId(), "submissionNumber", this.request.getRequest().getRemoteAddr());
        }
        return secondaryTargetLink;
    }
}
