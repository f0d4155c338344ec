/*
 * Adapts the generic security filter to SOAP traffic. Before other work, customInitialize rejects
 * any request that is not SOAP, then reads the locale from the SOAP request and stores it in
 * LocaleStore so later steps can use it. When a security check fails, handleSecurityException logs
 * the exception only at FINE level and answers the caller with a SOAP fault carrying the Sender
 * code.
 */
package com.quatator.intkit.core.security.soap;

import com.quatator.intkit.core.soap.SOAPRequestHelper;
import com.quatator.locale.LocaleStore;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.filter.SecurityFilter;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.service.ServiceException;
import com.quatator.ws.soap.SOAPFaultCode;
import com.quatator.ws.soap.SOAPRequest;
import com.quatator.ws.soap.SOAPResponse;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;

/**
 * The SOAP filter is responsible for initializing the system data required for proper SOAP
 * processing, such as the locale read from the SOAP request.
 */
@SuppressWarnings("javadoc")
public class SOAPSecurityFilter extends SecurityFilter {

  @Override
  protected boolean handleSecurityException(SecurityException securityException,
    HttpServletRequest request, HttpServletResponse response, ISecurityProfile securityProfile)
    throws ServletException, IOException {
    //
    // Are we recording fine level messages ?
    //
    Logger logger = LoggingManager.getLogger(this.getClass().getPackage().getName());
    // The stack trace is logged only when the package logger accepts FINE, so rejected requests
    // add nothing to the log at coarser levels.
    if (logger.isLoggable(Level.FINE)) {
      // Log the exception ...
      ExceptionLogger.log(securityException, this.getClass(), "handleSecurityException");
    }
    //
    // Return a SOAP fault.
    //
    SOAPResponse soapResponse = new SOAPResponse(securityException, SOAPFaultCode.Sender);
    // The fault goes straight into the HTTP response; the Sender code marks the failure as caused
    // by the caller's message, not by the server.
    soapResponse.writeTo(response);
    // Returns false once the fault has been written to the response.
    return false;
  }

  @Override
  protected void customInitialize(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
    // A non-SOAP request here means the filter is mapped to the wrong URLs, so it stops with a
    // ServletException instead of going on without a locale.
    if (!SOAPRequest.isSOAPRequest(request)) {
      throw new ServletException(
          "Incorrect application configuration in web.xml. This security filter is designed to handle SOAP requests only. The current imbound request is not SOAP based.");
    }

    try {
      SOAPRequest soapRequest = SOAPRequest.get(request);
      SOAPRequestHelper helper = new SOAPRequestHelper(soapRequest);
      Locale requestLocale = helper.readLocale();
      // Only the locale is taken from the SOAP message here; the helper object is not kept after
      // this call.
      LocaleStore.setLocale(requestLocale);
    }
    catch(ServiceException serviceException) {
      // Both failure types are logged and rethrown wrapped in ServletException, which the method's
      // signature allows.
      ExceptionLogger.log(serviceException, this.getClass(), "customInitialize");
      throw new ServletException(serviceException);
    }
    catch(SOAPException soapException) {
      ExceptionLogger.log(soapException, this.getClass(), "customInitialize");
      throw new ServletException(soapException);
    }
  }

}
