/*
 * Replaces two SecurityFilter hooks: one sends a request that failed a security check to a page,
 * and one undoes a context-switch count at teardown. handleSecurityException logs the failure at
 * FINE level and stores a return-to URL when a session already exists. It then picks a page by
 * exception type: password change, login with a session-expired header, an open-mode URL, or the
 * application error page. customTearDown acts only on IntKitSecurityProfile instances.
 */
package com.quatator.intkit.core.security.filter;

import com.quatator.constants.PageConstantsProvider;
import com.quatator.intkit.core.security.profile.IntKitSecurityProfile;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.OpenModeAuthenticationException;
import com.quatator.security.exception.PasswordChangeRequiredException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.filter.SecurityFilter;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class IntKitSecurityFilter.
 */
public class IntKitSecurityFilter extends SecurityFilter {

    @Override
    protected boolean handleSecurityException(final SecurityException securityException,
            final HttpServletRequest request,
            final HttpServletResponse response,
            final ISecurityProfile securityProfile) throws ServletException, IOException {

        // Never reassigned, so every path returns false to the base filter.
        boolean result = false;

        final Logger logger = LoggingManager.getLogger(this.getClass().getPackage().getName());
        // The full exception is logged only when FINE is enabled for this package's logger.
        if (logger.isLoggable(Level.FINE)) {
            ExceptionLogger.log(securityException, this.getClass(), "handleSecurityException");
        }

        // getSession(false) creates no session, so the return URL is stored only for an existing
        // one; a request to .../orders with query id=7 stores .../orders?id=7, and with no query
        // no "?" is added.
        if (request.getSession(false) != null) {
            request.setAttribute(PageConstantsProvider.getReturnToPageAttributeName(),
                    request.getRequestURL().toString() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
        }

        // The first matching instanceof branch wins, so the order matters if any of these
        // exception types extends another.
        if (securityException instanceof PasswordChangeRequiredException) {

            APBaseServlet.forwardNextPage(getServletContext(), request, response, PageConstantsProvider.getPasswordChangePage());

        } else if (securityException instanceof AuthenticationFailedException) {

            final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.SECURITY_REFERENCE_BUNDLE);

            // The response carries the localized session-expired text, taken from the HTML-encoded
            // bundle, in a header next to the forwarded login page.
            response.setHeader("AJAX_ERROR_HEADER", rb.getString("message.Security.SessionExpired.Header"));

            APBaseServlet.forwardNextPage(getServletContext(), request, response, PageConstantsProvider.getLoginPage());

        } else if (securityException instanceof OpenModeAuthenticationException) {

            final OpenModeAuthenticationException openModeException = (OpenModeAuthenticationException) securityException;
            final boolean isValidOpenMode = openModeException.getIsValidOpenMode();
            final String redirectURL = openModeException.getURL();
            // Only a valid open mode with a non-empty URL is forwarded; anything else gets the
            // same error page as unmatched exception types.
            if (isValidOpenMode == true && !StringUtilities.isEmpty(redirectURL)) {
                APBaseServlet.forwardNextPage(getServletContext(), request, response, redirectURL);
            } else {
                APBaseServlet.displayApplicationErrorPage(
                        getServletContext(),
                        request,
                        response,
                        securityException,
                        null);
            }
        } else {

            APBaseServlet.displayApplicationErrorPage(
                    getServletContext(),
                    request,
                    response,
                    securityException,
                    null);
        }

        return result;
    }

    protected void customTearDown(final HttpServletRequest request,
            final HttpServletResponse response,
            final ISecurityProfile securityProfile) throws IOException, ServletException {

        if (securityProfile instanceof IntKitSecurityProfile) {

            final IntKitSecurityProfile ikSecurityProfile = (IntKitSecurityProfile) securityProfile;
            // Passing -1 lowers the primary user group context switch count for this request.
            ikSecurityProfile.incrementPrimaryUserGroupContextSwitchCount(-1, request);
        }
    }
}
