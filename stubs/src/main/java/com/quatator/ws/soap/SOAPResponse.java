// Stand-in for the host platform's com.quatator.ws.soap.SOAPResponse: the SOAP 1.2 reply (payload or fault) written to the HTTP response.
package com.quatator.ws.soap;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * A SOAP 1.2 reply: elements or a document in the body, or a fault.
 */
public class SOAPResponse {

    private final SOAPMessage soapMessage;

    private final SOAPFaultCode faultCode;

    /**
     * A reply whose body holds the given elements (none for an empty body).
     */
    public SOAPResponse(SOAPElementItem[] bodyItems) throws SOAPException {
        this.soapMessage = newMessage();
        this.faultCode = null;
        for (SOAPElementItem item : bodyItems) {
            item.appendTo(soapMessage.getSOAPBody());
        }
    }

    /**
     * A reply whose body holds the document's root element, and whose header holds the given elements.
     */
    public SOAPResponse(Document body, SOAPElementItem[] headerItems) throws SOAPException {
        this(new SOAPElementItem[0]);
        soapMessage.getSOAPBody().addDocument(body);
        if (headerItems != null) {
            for (SOAPElementItem item : headerItems) {
                item.appendTo(soapMessage.getSOAPHeader());
            }
        }
    }

    /**
     * A fault whose reason is the cause's message.
     */
    public SOAPResponse(Throwable cause, SOAPFaultCode faultCode) {
        this.faultCode = faultCode;
        try {
            this.soapMessage = newMessage();
            String reason = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
            soapMessage.getSOAPBody().addFault(faultCode.getQName(), reason);
        } catch (SOAPException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SOAPMessage newMessage() throws SOAPException {
        return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
    }

    public SOAPMessage getSoapMessage() {
        return soapMessage;
    }

    /**
     * Writes the envelope; a Sender fault gets HTTP 400 and a Receiver fault HTTP 500 (SOAP 1.2 HTTP binding).
     */
    public void writeTo(HttpServletResponse response) throws IOException {
        if (faultCode != null) {
            response.setStatus(faultCode == SOAPFaultCode.Sender ? HttpServletResponse.SC_BAD_REQUEST
                    : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        response.setContentType("application/soap+xml; charset=utf-8");
        try {
            soapMessage.writeTo(response.getOutputStream());
        } catch (SOAPException e) {
            throw new IOException(e);
        }
    }
}
