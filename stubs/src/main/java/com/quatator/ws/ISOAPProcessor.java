// Stand-in for the host platform's com.quatator.ws.ISOAPProcessor: a handler of one SOAP operation.
package com.quatator.ws;

import com.quatator.service.ServiceException;
import com.quatator.ws.soap.SOAPRequest;
import com.quatator.ws.soap.SOAPResponse;

import javax.xml.soap.SOAPException;

/**
 * Handles one SOAP operation. The endpoint servlet ({@link com.quatator.ws.soap.SOAPEndpointServlet}) creates
 * the class that the setting {@code soap.processor.<operation>} names, once per request.
 */
public interface ISOAPProcessor {

    SOAPResponse service(SOAPRequest soapRequest) throws SOAPException, ServiceException;
}
