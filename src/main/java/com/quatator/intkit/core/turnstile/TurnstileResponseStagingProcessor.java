/*
 * Handles callbacks from the Turnstile gateway by reading the SOAP body, recording the outcome and
 * sending back an acknowledgement. processRequest strips namespaces, reads the request id and
 * status with XPath, and decides whether the result is an error. It then passes the
 * FormServerResponse XML to TurnstileWorkflowManager, staged as ERROR or PROCESSED. On success it
 * also queues any MIME attachments, which getAttachments wraps as open streams that processRequest
 * closes in its finally block.
 */
package com.quatator.intkit.core.turnstile;

import com.quatator.audit.AuditLink;
import com.quatator.fileattachment.Attachment;
import com.quatator.fileattachment.IAttachment;
import com.quatator.intkit.core.synch.BaseSynchProcessor;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.ExceptionLogger;
import com.quatator.service.ServiceException;
import com.quatator.service.xml.DOMUtils;
import com.quatator.service.xml.XPath;
import com.quatator.service.xslt.XSLTProcessor;
import com.quatator.shared.APException;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.ws.soap.SOAPElementItem;
import com.quatator.ws.soap.SOAPRequest;
import com.quatator.ws.soap.SOAPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Processor which takes the response from turnstile gateway and stage the xml
 * data and the attachments to the DB.
 */
public class TurnstileResponseStagingProcessor extends BaseSynchProcessor {

    /**
     * The QName which will be used to communicate back with the turnstile
     * gateway.
     */
    private static final QName PARAMETER = new QName("http://www.quatator.com/application/integration/v100/",
                    "parameter", "ns");

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.quatator.intkit.core.synch.BaseSynchProcessor#processRequest(com
     * .quatator.ws.soap.SOAPRequest)
     */
    @Override
    protected SOAPResponse processRequest(SOAPRequest soapRequest) throws SOAPException, ServiceException {

        // Declared outside the try so the finally block can close the attachment streams; it stays
        // null on the error path, so nothing is closed there.
        List<IAttachment> attachments = null;
        try {

            // Runs before any use of this.request and this.requestHelper below.
            super.initialize(soapRequest);

            /*
             * Extract values from the Turnstile request.
             */
            Document soapBody = DOMUtils.createDocumentFrom(this.request.getSoapBody());
            // With namespaces stripped, the XPath expressions below can use plain element names
            // such as /Body/FormServerResponseWrapper.
            soapBody  = XSLTProcessor.removeNameSpace(soapBody);

            XPath path = new XPath("/Body/FormServerResponseWrapper/requestid");
            Node node = path.evaluate(soapBody);
            String reqId = ((Element) node).getTextContent();
            
            path = new XPath("/Body/FormServerResponseWrapper/BrokerStatus/Status");
            node = path.evaluate(soapBody);
            String status = ((Element) node).getTextContent();
            
            String statusMsg = "";
            // The result counts as an error unless the broker status is "success" and StatusCode
            // is "0". For example, status "success" with code "3" is staged as ERROR, with
            // StatusDesc as the message.
            boolean isError = true;
            org.jdom2.Document jdomDocument = null;

            path = new XPath("/Body/FormServerResponseWrapper/BrokerStatus/Message/MessageText");
            node = path.evaluate(soapBody);
            // The broker's MessageText is the default message; it is replaced by StatusDesc only
            // when a successful broker call carries a non-zero StatusCode.
            statusMsg = ((Element) node).getTextContent();
           
            // The comparison is case-sensitive, so a status of "SUCCESS" takes the error path with
            // a null jdomDocument.
            if("success".equals(status)){
            	isError = false;
            	
                path = new XPath("/Body/FormServerResponseWrapper/TurnstileResponse/FormServerResponse/Status/StatusCode");
                node = path.evaluate(soapBody);
                String statusCd = ((Element) node).getTextContent();
                
                if(! "0".equals(statusCd)){
                	isError = true;
                    path = new XPath("/Body/FormServerResponseWrapper/TurnstileResponse/FormServerResponse/Status/StatusDesc");
                    node = path.evaluate(soapBody);
                    statusMsg = ((Element) node).getTextContent();
                }
                
                path = new XPath("/Body/FormServerResponseWrapper/TurnstileResponse/FormServerResponse");
                //extract the xml response and put it into the XMLResponse object
                node = path.evaluate(soapBody);
                // The whole FormServerResponse subtree is converted to JDOM for staging, including
                // when StatusCode marks an error.
                jdomDocument = XMLConverter.asJDOMDocument(DOMUtils.createDocumentFrom(node));
                
            }
            
            TurnstileWorkflowManager workflowMgr = new TurnstileWorkflowManager();
            if(isError){
            	// The error path stages the XML without reading the attachments, so attachments
            	// stays null.
            	workflowMgr.stageXML(reqId, TurnstileWorkflowManager.TurnstileRequestStatus.ERROR, statusMsg, jdomDocument);
            }else{
                attachments = getAttachments();
                // Attachments are queued only when at least one MIME part arrived, but the XML is
                // staged as PROCESSED either way.
                if (attachments.size() > 0) {
                	workflowMgr.queueRequest(this.requestHelper.getSecurityProfile(), attachments, reqId);
                }
                workflowMgr.stageXML(reqId, TurnstileWorkflowManager.TurnstileRequestStatus.PROCESSED, statusMsg, jdomDocument);
                
            }

            /*
             * Turnstile gateway expects a return message for the parameter
             * extracted from the request.
             */
            SOAPResponse soapResponse = new SOAPResponse(new SOAPElementItem[0]);
            // The reply body holds a single empty parameter element in the integration namespace,
            // which serves as the gateway's acknowledgement.
            new SOAPElementItem(PARAMETER).appendTo(soapResponse.getSoapMessage().getSOAPBody());
            return soapResponse;
        } catch (APException exception) {
            // Only APException triggers the rollback; a SOAPException or ServiceException leaves
            // the method without it.
            this.getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(exception, this.getClass(), "processRequest");
            throw new ServiceException(exception);
        } finally {
            // close the attachment streams
            if (attachments != null) {
                // Each stream is closed whether processing succeeded or failed, and a failed close
                // is only logged, so the remaining streams still get closed.
                Iterator<IAttachment> attachmentListIterator = attachments.iterator();
                while (attachmentListIterator.hasNext()) {
                    IAttachment attachment = attachmentListIterator.next();
                    InputStream inputStream = attachment.getInputStream();
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException ioException) {
                        ExceptionLogger.log(ioException, this.getClass(), "processRequest");
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.quatator.intkit.core.synch.BaseSynchProcessor#getAuditRecordSecondaryLink
     * (com.quatator.workitem.model.IWorkItem)
     */
    @Override
    protected AuditLink getAuditRecordSecondaryLink(IWorkItem item) {
        // This processor supplies no secondary audit link.
        return null;
    }

    /**
     * Retrieve the list of attachments that accompany the request.
     * 
     * @return the list of attachments that accompany the request.
     * @throws SOAPException
     *             if there is a problem obtaining the attachments from the http
     *             headers
     */
    protected List<IAttachment> getAttachments() throws SOAPException {
        try
        {
	        Iterator<AttachmentPart> parts = this.request.getMessage().getAttachments();
	
	        List<IAttachment> attachments = new ArrayList<IAttachment>();
	
	        while (parts.hasNext()) {
	            AttachmentPart item = parts.next();
	            // The part's data-handler stream is wrapped rather than read, so it stays open
	            // until processRequest's finally block closes it.
	            Attachment attachment = new Attachment(item.getDataHandler().getInputStream());
	            // The MIME content id becomes the attachment name, and every part gets the fixed
	            // document type "ACORDFORM".
	            attachment.setName(item.getContentId());
	            attachment.setDocumentType("ACORDFORM");
	            attachment.setContentType(item.getContentType());
	            attachment.setSize(item.getSize());
	            attachments.add(attachment);
	        }
	        return attachments;
        }catch (IOException ioe){
            // The IOException is logged under the name processRequest and rethrown as a
            // SOAPException, matching the declared throws clause.
            ExceptionLogger.log(ioe, this.getClass(), "processRequest");
            throw new SOAPException(ioe);
        }
    }

}
