package com.quatator.intkit.core.upload.security;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.security.filter.SecurityFilter;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.shared.APException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.output.XMLOutputter;

/**
 * UploadSecurityFilter is a sub-class of SecurityFilter. This class
 * overrides handleSecurityException(). handleSecurityException() returns a
 * AgencyConnectStatusMessage to the iPW when a security exception occurs.
 * This status message is displayed to the user by the iPW.
 * 
 * 
 */

public class UploadSecurityFilter extends SecurityFilter {

    /**
     * Processes a security exception that was thrown during the default 
     * processing performed by this filter.
     * 
     * @param securityException the security exception to process.
     * @param req the HTTPservlet request object.
     * @param res the HTTPservlet response object.
     * @param securityProfile the security profile associated with this
     * http session/user.
     * 
     * @return boolean indicating whether further processing should be 
     * aborted/terminated for this page.
     * 
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected boolean handleSecurityException(
            com.quatator.security.exception.SecurityException securityException, 
            HttpServletRequest req, 
            HttpServletResponse res, 
            ISecurityProfile securityProfile) 
            throws ServletException, IOException {

        // Load the AgencyConnect status message XML from the security package.
        // This file will be used as the basis for the message to be returned
        // to the iPW.
        try {
            // The XML data stream sent by the iPW is stored in this request object
            AgencyConnectConversionStepData stepData = new AgencyConnectConversionStepData( req.getInputStream() );
            
            // The reply is built from a template on the classpath. If that resource is missing,
            // construction fails.
            AgencyConnectConversionStepData responseStepData = new AgencyConnectConversionStepData ( getClass().getClassLoader().getResourceAsStream("com/quatator/security/demo/AuthenticationError.xml") );
        
            // Populate the GUID.
            responseStepData.setConversionGUID(stepData.getConversionGUID());

            //Compose a detailed error message for this problem.
            AgencyConnectStatusMessage message = responseStepData.getStatusMessageCollections().getMessages( 4, 4).get( 0 );
            message.setText(securityException.getLocalizedMessage());

            APBaseServlet.setHTTPResponseFields(res);

            // The reply is written as XML on the response body, and the writer is closed so that
            // nothing more can be appended.
            String xmlString = new XMLOutputter().outputString( responseStepData.buildDOM() );

            PrintWriter writer = res.getWriter();

            writer.println(xmlString);

            writer.close();
        } catch (APException e){
            // Template or parse failures are rethrown as ServletException with the security
            // message, while the APException is kept as the cause.
            throw new ServletException(securityException.getMessage(), e);
        }
        return false;
    }
}
