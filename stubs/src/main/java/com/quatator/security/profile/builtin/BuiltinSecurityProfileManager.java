// Stand-in for the host platform's com.quatator.security.profile.builtin.BuiltinSecurityProfileManager: login with user id and password, checked against the sign-in directory.
package com.quatator.security.profile.builtin;

import com.quatator.locale.LocaleFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.security.credentials.CookieAgent;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.AccountLockedException;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.PasswordChangeRequiredException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.service.ServiceException;
import com.quatator.service.v200.security.SecurityProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * Login with a user id and password on each request (no session): the password is checked against the sign-in
 * directory, then the account state of the provider's subject.
 */
public class BuiltinSecurityProfileManager extends SecurityProfileManager {

    @Override
    protected boolean keepsProfileInSession() {
        return false;
    }

    private static String text(String key, HttpServletRequest request) {
        return ResourceBundleManager.get().getExceptionText(key, LocaleFactory.get().acquireLocale(request));
    }

    /**
     * Reads the login id from the request parameter {@code USERID} (or the login cookie) and the password from
     * {@code PASSWORD}.
     */
    @Override
    public ISubject readSubject(HttpServletRequest request) throws SecurityException {
        String loginId = request.getParameter("USERID");
        if (loginId == null || loginId.isEmpty()) {
            loginId = CookieAgent.get().getLoginId(request);
        }
        if (loginId == null || loginId.isEmpty()) {
            throw new AuthenticationFailedException(text("message.Security.MissingUserCredentials", request));
        }
        return SecurityModelFactory.get().createSubject(loginId, request.getParameter("PASSWORD"));
    }

    @Override
    protected ISubject authenticateSubject(ISecurityProvider securityProvider, ISubject subject,
            HttpServletRequest request) throws SecurityException {
        String encrypted = CredentialsAgent.get().getEncryptedCredentialValue(subject, "epassword");
        if (encrypted == null) {
            throw new AuthenticationFailedException(text("message.Security.AuthenticationFailure", request));
        }
        try {
            new SecurityProvider().getSecurityProfile(subject.getLoginId(), CredentialsAgent.get().decrypt(encrypted), false);
        } catch (ServiceException e) {
            throw new AuthenticationFailedException(text("message.Security.AuthenticationFailure", request));
        }
        ISubject known = securityProvider.getSubject(subject.getLoginId());
        if (known == null) {
            throw new AuthenticationFailedException(text("message.Security.AuthenticationFailure", request));
        }
        if (known.getAccountLocked()) {
            throw new AccountLockedException(text("message.Security.AccountLockedDown", request));
        }
        if (known.hasAccountExpired()) {
            throw new AccountLockedException(text("message.Security.AccountExpired", request));
        }
        if (known.hasPasswordExpired()) {
            throw new PasswordChangeRequiredException(text("message.Security.PasswordChangeRequired", request));
        }
        known.setCredentials(subject.getCredentials());
        return known;
    }

    /**
     * A profile with the subject and the provider's user groups and roles of the subject.
     */
    @Override
    public ISecurityProfile buildProfile(ISubject subject) throws SecurityException {
        ISecurityProfile profile = create();
        profile.setSubject(subject);
        profile.setUserGroups(getSecurityProvider().getUserGroups(subject.getId()));
        profile.setRoles(getSecurityProvider().getRoles(subject.getId()));
        return profile;
    }
}
