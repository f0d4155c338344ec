package com.quatator.intkit.core.soap;

import com.quatator.connect.conversion.shared.URLHandler;
import com.quatator.connect.security.AuthenticationException;
import com.quatator.connect.security.UserCredentials;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.service.ServiceException;
import com.quatator.service.xml.XPath;
import com.quatator.utils.text.StringUtilities;
import com.quatator.ws.soap.SOAPRequest;

import java.util.Locale;
import java.util.Map;

/**
 * SOAP specific dialog request helper class
 *
 *
 */
public final class SOAPRequestHelper {
    
    /**
     * Every header lookup in this helper reads this request's SOAP header and namespace context.
     */
    private final SOAPRequest soapRequest;

    /**
     * Creates a new soap request helper.
     *
     * @param soapRequest - The soap request.
     */
    public SOAPRequestHelper(final SOAPRequest soapRequest) {
        this.soapRequest = soapRequest;
    }
    
    /**
     * Gets a header element value from an XPath expression.
     *
     * @param xPathExpressions - The XPATH expressions collection.
     * 
     * @return The element's value.
     * 
     * @throws ServiceException if a service exception occurs
     */
    private String getHeaderElementValue(final String... xPathExpressions) throws ServiceException {
        // Expressions are tried in the order given. The first value that is not blank after
        // trimming wins. A blank value counts as absent. If nothing matches, the result is null.
        for (final String xPathExpression : xPathExpressions) {
            final String value = XPath.getElementValue(xPathExpression, soapRequest.getNamespaceContext(), soapRequest.getSoapHeader());
            if (!StringUtilities.isEmptyOnTrim(value)) {
                return value;
            }
        }
        return null;
    }    

    /**
     * Read the subject.
     *
     * @return - Subject instance build from passed credentials.
     *
     * @throws com.quatator.security.exception.SecurityException if a security exception occurs
     * @throws ServiceException if a service exception occurs
     */
    public ISubject readSubject() throws com.quatator.security.exception.SecurityException, ServiceException {
        
        // The token is matched by local name anywhere in the header, whatever its namespace prefix
        // or depth.
        final String token = getHeaderElementValue("//*[local-name() = 'token']");
        
        // A token takes precedence. Username and password are read only when no token is present.
        if (StringUtilities.isEmptyOnTrim(token)) {
            final String username = getHeaderElementValue("ns:authentication/ns:username", 
                    "gwsoap:authentication/gwsoap:username", 
                    "intkit:authentication/intkit:username");
            // A missing username fails authentication. A missing password is not checked here and
            // is passed on as null.
            if (StringUtilities.isEmptyOnTrim(username)) {
                throw new AuthenticationFailedException(ResourceBundleManager.get().getExceptionText("message.Security.AuthenticationFailure"));
            }
            // The prefix order differs from the username lookup. If both elements are present, the
            // intkit password is taken before the gwsoap one.
            final String password = getHeaderElementValue("ns:authentication/ns:password", 
                    "intkit:authentication/intkit:password", 
                    "gwsoap:authentication/gwsoap:password");
            return SecurityModelFactory.get().createSubject(username, password);
        }
        
        UserCredentials userCredentials = new UserCredentials();
        final String userInfo;
        try {
            // The decrypted token is parsed as URL-style parameters. Only the USERID, PASSWORD and
            // CREATIONTIME keys are read.
            userInfo = EncryptionHelper.get().decrypt(token);
            final Map<String, String> parameters = URLHandler.generateMapFromURLParameters(userInfo);
            final String userId = parameters.get("USERID"); // NOPMD
            // The user id is set even when the USERID key is absent.
            userCredentials.setUserId(userId);
            final String base64Password = parameters.get("PASSWORD"); // NOPMD
            // PASSWORD and CREATIONTIME are optional. When absent, the credentials keep their
            // defaults.
            if (base64Password != null) {
                userCredentials.setPassword(base64Password, "base64", null);
            }
            final String creationTime = parameters.get("CREATIONTIME"); // NOPMD
            if (creationTime != null) {
                // A CREATIONTIME value that is not numeric throws NumberFormatException, which is
                // rethrown below as a SecurityException.
                userCredentials.setCreationTime(Long.parseLong(creationTime));
            }
            return userCredentials.createSubject();
        } catch (final AuthenticationException e) {
            throw new com.quatator.security.exception.SecurityException(e);
        } catch (final NumberFormatException e) {
            throw new com.quatator.security.exception.SecurityException(e);
        }        
    }
    
    /**
     * Checks if it is a batch user or not.
     *
     * @return <code>true</code> if it is a batch user, <code>false</code> if not.
     *
     * @throws ServiceException if a service exception occurs
     */
    public boolean isBatchUser() throws ServiceException {
        final String isBatch = getHeaderElementValue("ns:authentication/ns:isbatch", 
                "intkit:authentication/intkit:isbatch");
        // Boolean.valueOf is true only for "true" in any letter case. A missing element or any
        // other text gives false.
        return Boolean.valueOf(isBatch).booleanValue();    
    }
    
    /**
     * Gets the user token.
     *
     * @return - The token .
     *
     * @throws ServiceException if a service exception occurs
     */
    public String getUserToken() throws ServiceException {
        return getHeaderElementValue("ns:authentication/ns:token", 
                "intkit:authentication/intkit:token");
    }
    
    /**
     * Reads the locale from the SOAP header.
     *
     * @return -  The locale as specified in the header or the default one when not specified.
     * 
     * @throws ServiceException if a service exception occurs
     */
    public Locale readLocale() throws ServiceException {
        // Only the ns-prefixed locale element is read. The fallback prefixes used for
        // authentication do not apply here.
        final String locale = XPath.getElementValue("ns:locale", soapRequest.getNamespaceContext(), soapRequest.getSoapHeader());
        if (StringUtilities.isEmptyOnTrim(locale)) {
            return LocaleFactory.get().acquireLocale(soapRequest.getRequest()); // by default we get it from request
        }
        // A value like "en_US" is split into {"en", "US"}.
        final String[] localeParts = locale.split("_");
        return LocaleFactory.get().createLocale(localeParts);
    }
    
    /**
     * Gets the security profile.
     *
     * @return The security profile.
     */
    public ISecurityProfile getSecurityProfile() {
        // This is null when the request carries no SECURITY_PROFILE_ID attribute.
        return (ISecurityProfile) soapRequest.getRequest().getAttribute("SECURITY_PROFILE_ID");
    }
}
