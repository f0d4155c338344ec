// Stand-in for the host platform's SOAP endpoint servlet: hands a posted envelope to the ISOAPProcessor the settings name.
package com.quatator.ws.soap;

import com.quatator.logging.ExceptionLogger;
import com.quatator.service.ServiceException;
import com.quatator.utils.AppProperties;
import com.quatator.ws.ISOAPProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;

/**
 * The SOAP endpoint. The processor class of an operation is named by the setting
 * {@code soap.processor.<operation>}; the operation is the SOAPAction (HTTP header {@code SOAPAction}, or the
 * {@code action} parameter of a SOAP 1.2 content type) when a processor is set for it, otherwise the local name of
 * the first element in the SOAP body. The processor's reply is written as SOAP 1.2; a {@link ServiceException}
 * becomes a fault (Sender when it carries a Sender fault, else Receiver).
 */
public class SOAPEndpointServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** Prefix of the settings that name a processor class per operation. */
    private static final String PROCESSOR_SETTING_PREFIX = "soap.processor.";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SOAPRequest soapRequest;
        try {
            soapRequest = SOAPRequest.get(request);
        } catch (SOAPException e) {
            new SOAPResponse(new ServiceException("The request is not a SOAP envelope: " + e.getMessage()),
                    SOAPFaultCode.Sender).writeTo(response);
            return;
        }
        String operation = soapRequest.getOperationName();
        String className = null;
        String action = soapAction(request);
        if (action != null) {
            className = AppProperties.getAppProperties().getStringProperty(PROCESSOR_SETTING_PREFIX + action);
        }
        if (className == null && operation != null) {
            className = AppProperties.getAppProperties().getStringProperty(PROCESSOR_SETTING_PREFIX + operation);
        }
        if (className == null) {
            new SOAPResponse(new ServiceException("No SOAP processor is set for operation '" + operation
                    + "' (setting " + PROCESSOR_SETTING_PREFIX + operation + ")"), SOAPFaultCode.Sender).writeTo(response);
            return;
        }
        SOAPResponse soapResponse;
        ISOAPProcessor processor = null;
        try {
            processor = (ISOAPProcessor) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            soapResponse = processor.service(soapRequest);
        } catch (ServiceException e) {
            ExceptionLogger.log(e, getClass(), "doPost");
            boolean sender = e.getSoapFault() != null
                    && SOAPFaultCode.Sender.getQName().equals(e.getSoapFault().getFaultCodeAsQName());
            soapResponse = new SOAPResponse(e, sender ? SOAPFaultCode.Sender : SOAPFaultCode.Receiver);
        } catch (Exception e) {
            ExceptionLogger.log(e, getClass(), "doPost");
            soapResponse = new SOAPResponse(e, SOAPFaultCode.Receiver);
        } finally {
            // The request's unit of work ends here: a processor that keeps its own database agent has it
            // committed (what it did not roll back) and closed.
            if (processor instanceof com.quatator.database.provider.BaseDBProvider) {
                ((com.quatator.database.provider.BaseDBProvider) processor).close();
            }
        }
        soapResponse.writeTo(response);
    }

    private static String soapAction(HttpServletRequest request) {
        String action = request.getHeader("SOAPAction");
        String contentType = request.getContentType();
        if (action == null && contentType != null && contentType.contains("action=")) {
            action = contentType.substring(contentType.indexOf("action=") + 7).split(";")[0];
        }
        if (action == null) {
            return null;
        }
        action = action.replace("\"", "").trim();
        int cut = Math.max(action.lastIndexOf('/'), action.lastIndexOf('#'));
        action = action.substring(cut + 1);
        return action.isEmpty() ? null : action;
    }
}
