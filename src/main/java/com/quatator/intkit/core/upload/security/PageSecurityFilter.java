package com.quatator.intkit.core.upload.security;

import com.quatator.constants.PageConstantsProvider;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.OpenModeAuthenticationException;
import com.quatator.security.exception.PasswordChangeRequiredException;
import com.quatator.security.filter.SecurityFilter;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.APBaseServlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PageSecurityFilter is a sub-class of SecurityFilter. PageSecurityFilter 
 * overrides handleSecurityException(). If handleSecurityException() detects
 * a PasswordChangeRequiredException, it will forward the user to the
 * "change password" page. An AuthenticationFailedException forwards the
 * user to the "login" page, an OpenModeAuthenticationException to the URL
 * it provides, and any other security exception to the application error
 * page.
 * 
 * 
 */
public class PageSecurityFilter extends SecurityFilter {
   
	private static final Logger logger = LoggingManager.getLogger(PageSecurityFilter.class.getPackage().getName());
    
    /**
     * Processes a security exception that was thrown during the default 
     * processing performed by this filter.
     * 
     * @param securityException  the security exception to process.
     * @param request  the HTTPservlet request object.
     * @param response  the HTTPservlet response object.
     * @param securityProfile  the security profile associated with this
     * http session/user.
     * 
     * @return boolean indicating whether further processing should be 
     * aborted/terminated for this page.
     * 
     * @exception java.io.IOException passed through from forwardNextPage call
     * @exception javax.servlet.ServletException passed through from forwardNextPage call
     */
    protected boolean handleSecurityException(com.quatator.security.exception.SecurityException securityException, HttpServletRequest request, HttpServletResponse response, ISecurityProfile securityProfile) 
                throws ServletException, IOException {
        
        // After authentication, we want to redirect to the previously requested URL.
        // So here we'll thrust that URL, if there is one, out to the presentation layer.
        StringBuffer requestURL = request.getRequestURL();
        // Only the query string is appended here. The request body is not preserved for the
        // return-to page.
        String queryString = request.getQueryString();
        if(queryString != null) {
            requestURL.append('?').append(queryString);
        }
        // The return-to attribute is set before any branch runs, so it is available to the login,
        // password-change and error pages alike.
        request.setAttribute(PageConstantsProvider.getReturnToPageAttributeName(), requestURL.toString());
        
        // The stack trace is logged only at FINE level, to keep routine authentication redirects
        // out of normal logs.
        if (logger.isLoggable(Level.FINE)) {
    		ExceptionLogger.log(securityException, this.getClass(),"handleSecurityException");
    	}
        
        if (securityException instanceof PasswordChangeRequiredException) {
            APBaseServlet.forwardNextPage(getServletContext(), 
                                    request, response, PageConstantsProvider.getPasswordChangePage());
        } 
        else if (securityException instanceof AuthenticationFailedException) {
            IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.SECURITY_REFERENCE_BUNDLE);
            // The header is set before forwarding so that AJAX callers can spot an expired session
            // even though the body is the login page.
            response.setHeader("AJAX_ERROR_HEADER", rb.getString("message.Security.SessionExpired.Header"));
            APBaseServlet.forwardNextPage(getServletContext(), 
                    request, response, PageConstantsProvider.getLoginPage());
        } 
        else if (securityException instanceof OpenModeAuthenticationException) {
            OpenModeAuthenticationException openModeException = (OpenModeAuthenticationException)securityException;
            
            boolean isValidOpenMode = openModeException.getIsValidOpenMode();
            
            // OpenModeAuthenticationExceptions provide an explicit redirect URL, so here we
            // get that URL and forward the user.
            String redirectURL = openModeException.getURL();
            // When open mode is not valid, nothing is forwarded and no response is written.
            if(isValidOpenMode) {
                APBaseServlet.forwardNextPage(getServletContext(), 
                        request, response, redirectURL);
            }
        }
        else {
            //Authorization failed redirect to error page.
            APBaseServlet.displayApplicationErrorPage(getServletContext(), request, response, securityException, null);
        }
        
        // The method always returns false, for every kind of exception.
        return false;
    }
}
