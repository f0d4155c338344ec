// Stand-in for the host platform's com.quatator.service.ServiceException: thrown by the platform's services.
package com.quatator.service;

import com.quatator.ws.soap.SOAPFaultCode;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

/**
 * The checked exception of the platform's services.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * A failure reported as a SOAP 1.2 fault with the given code and reason.
     */
    public ServiceException(SOAPFaultCode faultCode, String message) {
        super(message);
        try {
            soapFault = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage().getSOAPBody()
                    .addFault(faultCode.getQName(), message);
        } catch (SOAPException e) {
            soapFault = null;
        }
    }

    /** The SOAP fault a remote service answered with, or null. */
    private javax.xml.soap.SOAPFault soapFault;

    public javax.xml.soap.SOAPFault getSoapFault() {
        return soapFault;
    }

    /** Keeps the SOAP fault a remote service answered with. */
    public ServiceException setSoapFault(javax.xml.soap.SOAPFault fault) {
        this.soapFault = fault;
        return this;
    }
}
