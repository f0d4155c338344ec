// Stand-in for the host platform's com.quatator.security.profile.builtin.PortalSecurityProfileManager: the portal's login, with the profile kept in the session.
package com.quatator.security.profile.builtin;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;

import javax.servlet.http.HttpServletRequest;

/**
 * The portal's login: like the built-in one, but the profile is kept in the HTTP session.
 */
public class PortalSecurityProfileManager extends BuiltinSecurityProfileManager {

    @Override
    protected boolean keepsProfileInSession() {
        return true;
    }

    /**
     * @return the subject of the profile in the request's session, or null
     */
    protected ISubject internalReadSubject(HttpServletRequest request) {
        ISecurityProfile profile = acquire(request.getSession(false));
        return profile == null ? null : profile.getSubject();
    }

    /**
     * @return a subject with the password encrypted in its credentials (none without a password)
     */
    protected ISubject createUnauthenticatedSubject(String loginId, String password) throws SecurityException {
        return SecurityModelFactory.get().createSubject(loginId, password);
    }
}
