// Stand-in for the host platform's com.quatator.ws.soap.SOAPFaultCode: the SOAP 1.2 fault codes.
package com.quatator.ws.soap;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;

/**
 * SOAP 1.2 fault codes: the sender's request was wrong, or the receiver failed.
 */
public enum SOAPFaultCode {
    Sender(SOAPConstants.SOAP_SENDER_FAULT),
    Receiver(SOAPConstants.SOAP_RECEIVER_FAULT);

    private final QName qName;

    SOAPFaultCode(QName qName) {
        this.qName = qName;
    }

    public QName getQName() {
        return qName;
    }
}
