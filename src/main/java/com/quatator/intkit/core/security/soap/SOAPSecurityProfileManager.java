package com.quatator.intkit.core.security.soap;

import com.quatator.intkit.core.security.batch.BatchUser;
import com.quatator.intkit.core.security.batch.BatchUserManager;
import com.quatator.intkit.core.soap.SOAPRequestHelper;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.AccountLockedException;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.PasswordChangeRequiredException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.builtin.BuiltinSecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.service.ServiceException;
import com.quatator.service.config.ConfigurationManager;
import com.quatator.utils.text.StringUtilities;
import com.quatator.ws.soap.SOAPRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPException;

/**
 * Manages interaction with ACSI authentication services
 */
public class SOAPSecurityProfileManager extends BuiltinSecurityProfileManager {

  private final static Logger LOGGER = LoggingManager.getLogger(SOAPSecurityProfileManager.class.getPackage().getName());

  // We will share some relevant session data among security classes.
  // For this, the map key is defined here. This data will be queried in the method buildProfile()
  private final static String BATCH_USER_TOKEN_KEY_TAG = "BATCH_USER_TOKEN_KEY";
  /**
   * This is the key under which the authenticated BatchUser is put into the subject's credentials.
   * buildProfile looks for it there to choose the batch profile.
   */
  private final static String BATCH_USER_KEY_TAG = "BATCH_USER_KEY";
  /**
   * This resource path is used when the SOAP header carries no token, or only whitespace.
   */
  private final static String DEFAULT_BATCH_USER_TOKEN = "(asResource)batchuser/batchuser.usr";
  /**
   * This is the request attribute key for the helper. authenticateSubject treats the attribute's
   * presence as the sign of a SOAP request.
   */
  private final static String SOAP_REQUEST_HELPER_KEY_TAG = "SOAP_REQUEST_HELPER_KEY";

  /**
   * <p>
   * For a SOAP request the subject is read from the SOAP request and the request helper is stored
   * as a request attribute for use by {@link #authenticateSubject}. Other requests are handled by
   * the parent implementation.
   * </p>
   */
  @Override
  public ISubject readSubject(HttpServletRequest request) throws SecurityException {
    try {
      if (!SOAPRequest.isSOAPRequest(request)) {
        // This is not a SOAP request. Get out!
        return super.readSubject(request);
      }
      LOGGER.info("A SOAP web service request has been detected");
      SOAPRequest soapRequest = SOAPRequest.get(request);
      SOAPRequestHelper helper = new SOAPRequestHelper(soapRequest);
      // The helper must be stored before returning. Without it, authenticateSubject would send
      // SOAP requests through the parent logic.
      request.setAttribute(SOAP_REQUEST_HELPER_KEY_TAG, helper);
      return helper.readSubject();
    }
    catch(ServiceException serviceException) {
      throw new SecurityException(serviceException);
    }
    catch(SOAPException soapException) {
      throw new SecurityException(soapException);
    }
    catch(IOException exception) {
      throw new SecurityException(exception);
    }
  }

  /**
   * One generic, localized message is used for every credential failure. The response therefore
   * does not reveal whether the user name, password or token was wrong.
   */
  private static AuthenticationFailedException generateStdAuthenticationException(
    HttpServletRequest request) {
    return new AuthenticationFailedException(ResourceBundleManager
        .get().getExceptionText("message.Security.AuthenticationFailure",
        LocaleFactory.get().acquireLocale(request)));
  }

  /**
   * The following routine is used to test a batch user's credentials. The batch user Model is
   * instantiated via a valid user token which is in turn provided via a SOAP request header.
   *
   * @see {@link #buildProfile(ISubject)}
   */
  private ISubject authenticateSOAPBatchUser(ISubject subject, SOAPRequestHelper helper,
    HttpServletRequest request) throws SecurityException {
    LOGGER.info("A SOAP batch user set of user credentials have been detected.");
    try {
      Map<Object, Object> credentials = subject.getCredentials();
      // The subject may have no credentials map. A new one is attached so the token and the batch
      // user can be recorded for buildProfile.
      if (credentials == null) {
        credentials = new HashMap<>();
        subject.setCredentials(credentials);
      }

      String token = helper.getUserToken();
      if (StringUtilities.isEmptyOnTrim(token)) {
        token = DEFAULT_BATCH_USER_TOKEN;
      }
      // The token is recorded even when authentication fails below.
      credentials.put(BATCH_USER_TOKEN_KEY_TAG, token);

      BatchUserManager batchUserManager = BatchUserManager.get();
      // The token is used as a resource path. For example, the default loads
      // batchuser/batchuser.usr as a resource.
      BatchUser batchUser = batchUserManager.readUser(new FileResource(token), CredentialsAgent.get(), true);
      LOGGER.info("A SOAP batch user has been successfully instantiated");
      // Both the user name and the password must match. The subject's "epassword" value comes from
      // CredentialsAgent as an encrypted value before it is compared with the batch user's
      // password.
      if (batchUser.getUsername().equals(subject.getLoginId())
          && batchUser.getPassword().equals(
          CredentialsAgent.get().getEncryptedCredentialValue(subject, "epassword"))) {
        LOGGER.info("The SOAP batch user has been authenticated");
        // The batch user is stored only on success. buildProfile relies on its presence.
        credentials.put(BATCH_USER_KEY_TAG, batchUser);
        return subject;
      }
      //
      // The test has failed. Generate the security exception that refuses to disclose
      // the source of the problem.
      //
      throw generateStdAuthenticationException(request);
    }
    catch(IOException ioException) {
      throw new SecurityException(ioException);
    }
    catch(ServiceException serviceException) {
      throw new SecurityException(serviceException);
    }
  }

  /**
   * Used to determine whether the system should use the older assumption that a batch user's
   * credentials (user name and password) are sent in as unencrypted text in the SOAP request header
   * user info section, or with an encrypted token as the credential password. The distinguishing
   * character in the token version of the credentials is that the password will be ignored and
   * instead the user name must be a defined acsi user and the <code>ap_token</code> will be used as
   * the password which gives them access
   * @return -- true if the password will be treated as the ap_token protected password, false
   *         otherwise.
   */
  protected boolean useTokenForPassword() {
    // The property defaults to false. Unless it is set, regular SOAP users go through the parent
    // authentication.
    return ConfigurationManager.get().getBooleanProperty("security.use_token_for_password", false);
  }

  /**
   * Using this token value (ap_token) allows the security filter to treat this as the password and
   * access the ACSI repository to verify that the user name sent in maches a user with this
   * password and is not locked down; without it no password is taken as the token
   */
  private final static String AP_TOKEN_VALUE =
      ConfigurationManager.get().getStringProperty("ap_token", null);

  /**
   * Authenticate and normal SOAP user. Either use parent logic, or use the credentials with the ap
   * token and user provided in the credentials
   */
  private ISubject authenticateSOAPRegularUser(ISecurityProvider securityProvider, ISubject subject,
    HttpServletRequest request) throws SecurityException {
    LOGGER.info("A SOAP regular user set of user credentials have been detected.");
    // In token mode the stored password is never checked. The value sent in must equal the
    // ap_token encrypted with the login id.
    if (useTokenForPassword()) {
      // Look up the subject by login id and fetch the encrypted password sent in
      ISubject theSubject = securityProvider.getSubject(subject.getPrincipal().getLoginId());
      String passwordValueToTest =
          CredentialsAgent.get().getEncryptedCredentialValue(subject, "epassword");
      // Is there a subject with this user name ?
      if (theSubject == null) {
        // An unknown user gets the same generic failure as a bad token.
        throw generateStdAuthenticationException(request);
      }
      // is this account locked out ?
      if (theSubject.getAccountLocked()) {
        // The lock is checked before expiry. Both raise AccountLockedException, each with its own
        // message.
        throw new AccountLockedException(ResourceBundleManager.get().getExceptionText(
            "message.Security.AccountLockedDown",
            LocaleFactory.get().acquireLocale(request)));
      }
      // Has the account expired ? [login time has expired]
      if (theSubject.hasAccountExpired()) {
        throw new AccountLockedException(ResourceBundleManager
            .get().getExceptionText("message.Security.AccountExpired",
            LocaleFactory.get().acquireLocale(request)));

      }

      // Now determine if the credentials that were sent in as the password text is good.
      String goodTokenValue = StringUtilities.isEmpty(AP_TOKEN_VALUE) ? null
          : CredentialsAgent.get().encrypt(AP_TOKEN_VALUE, subject.getLoginId());
      // if so, good, otherwise a security exception occurs
      if (goodTokenValue != null && goodTokenValue.equals(passwordValueToTest)) {
        // On success the provider's subject is returned, not the one read from the request.
        LOGGER.info("The SOAP reqular user has been authenticated");
        return theSubject;
      } else {
        // The test has failed. Generate the security exception that refuses to disclose the source
        // of the problem.
        throw generateStdAuthenticationException(request);
      }
    } else {
      return super.authenticateSubject(securityProvider, subject, request);
    }

  }

  /**
   * Normally this would not be overridden, but the acsi plugin cannot distinguish user and batch
   * user credentials as they are sent in as user credentials for a SOAP request. Here we use the
   * SOAPRequestHelper stored as an HTTP Servlet request attribute; if not null we know this is a
   * SOAP request and we determine if it is a batch user or regular user, then only apply that user
   * to the SOAP request. Normal users do not have access to batch users.
   */
  @Override
  protected ISubject authenticateSubject(ISecurityProvider securityProvider, ISubject subject,
    HttpServletRequest request) throws SecurityException {
    // Only readSubject sets this attribute, and only for SOAP requests. Null means a non-SOAP
    // request.
    SOAPRequestHelper helper = (SOAPRequestHelper) request.getAttribute(SOAP_REQUEST_HELPER_KEY_TAG);
    if (helper != null) {
      try {
        // Batch and regular credentials arrive in the same SOAP fields, so the helper decides
        // which path applies.
        if (helper.isBatchUser()) {
          return authenticateSOAPBatchUser(subject, helper, request);
        } else {
          return authenticateSOAPRegularUser(securityProvider, subject, request);
        }
      }
      catch(ServiceException serviceException) {
        throw new SecurityException(serviceException);
      }
    } else {
      return super.authenticateSubject(securityProvider, subject, request);
    }
  }

  /**
   * The batch user information will be available in the user credentials if the request came in
   * under SOAP protocol. The implementation is complicated by the fact that the ACSI security
   * filter is used to block unauthorized requests at an early stage before any processing occures.
   * All SOAP requests will therefore be examined in this filter. Proper handling (including some
   * security protection) can only be guaranteed using the following implementation.
   */
  @Override
  public ISecurityProfile buildProfile(ISubject subject) throws SecurityException,
    AuthenticationFailedException, AccountLockedException,
    PasswordChangeRequiredException {
    Map<Object, Object> credentials = subject.getCredentials();
    if (credentials != null) {
      // The cast holds because only authenticateSOAPBatchUser stores a value under this key, and
      // it is always a BatchUser.
      BatchUser batchUser = (BatchUser) credentials.get(BATCH_USER_KEY_TAG);
      if (batchUser != null) {
        // The batch user instantiated during authentication is reused here
        BatchUserManager batchUserManager = BatchUserManager.get();
        // Batch users get their profile from BatchUserManager. Every other subject falls through
        // to the parent.
        return batchUserManager.buildSecurityProfile(batchUser);
      }
    }
    return super.buildProfile(subject);
  }
}
