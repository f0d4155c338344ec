// Stand-in for the host platform's com.quatator.security.profile.impl.SecurityProfileManager: the base of profile managers and the application's manager.
package com.quatator.security.profile.impl;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.utils.AppProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The base of profile managers. {@link #get()} is the application's manager, of the class named by the setting
 * {@code security.profile_manager_class}. A profile is read from the request ({@link #readSubject}), authenticated
 * ({@link #authenticateSubject}) and built ({@link #buildProfile}); managers that keep it in the session find it
 * there on later requests. The profile is set as request attribute {@link #PROFILE_ATTRIBUTE}.
 */
public abstract class SecurityProfileManager implements ISecurityProfileManager {

    /** The request (and session) attribute that holds the profile. */
    public static final String PROFILE_ATTRIBUTE = "SECURITY_PROFILE_ID";

    private static ISecurityProfileManager application;

    /**
     * @return the application's profile manager, made on the first call
     */
    public static synchronized ISecurityProfileManager get() {
        if (application == null) {
            application = create(AppProperties.getAppProperties().getStringProperty("security.profile_manager_class",
                    "com.quatator.security.profile.builtin.PortalSecurityProfileManager"));
        }
        return application;
    }

    /**
     * @return a new manager of the class (used for filters that name their own manager)
     */
    public static ISecurityProfileManager create(String className) {
        try {
            return (ISecurityProfileManager) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create profile manager " + className, e);
        }
    }

    /**
     * The application's security provider: the application manager's (which has its own; a manager named by a
     * filter uses it).
     */
    @Override
    public ISecurityProvider getSecurityProvider() {
        ISecurityProfileManager applicationManager = get();
        if (applicationManager == this) {
            throw new IllegalStateException("The application's profile manager " + getClass().getName()
                    + " names no security provider");
        }
        return applicationManager.getSecurityProvider();
    }

    /**
     * @return a new profile of the class named by the setting {@code security.profile_class}
     */
    @Override
    public ISecurityProfile create() throws SecurityException {
        String className = AppProperties.getAppProperties().getStringProperty("security.profile_class",
                "com.quatator.security.profile.builtin.PortalSecurityProfile");
        try {
            return (ISecurityProfile) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public ISecurityProfile acquire(HttpSession session) {
        return session == null ? null : (ISecurityProfile) session.getAttribute(PROFILE_ATTRIBUTE);
    }

    @Override
    public ISecurityProfile acquire(HttpServletRequest request, HttpServletResponse response) throws SecurityException {
        ISecurityProfile profile = keepsProfileInSession() ? acquire(request.getSession(false)) : null;
        if (profile == null) {
            profile = login(readSubject(request), request);
            if (keepsProfileInSession()) {
                request.getSession(true).setAttribute(PROFILE_ATTRIBUTE, profile);
            }
        }
        request.setAttribute(PROFILE_ATTRIBUTE, profile);
        if (profile instanceof com.quatator.security.profile.builtin.PortalSecurityProfile) {
            ((com.quatator.security.profile.builtin.PortalSecurityProfile) profile).setRequest(request);
        }
        return profile;
    }

    /**
     * Authenticates a subject read elsewhere (e.g. from credentials in a request) and builds its profile.
     */
    public ISecurityProfile login(ISubject subject, HttpServletRequest request) throws SecurityException {
        return buildProfile(authenticateSubject(getSecurityProvider(), subject, request));
    }

    /** @return whether the profile is kept in the HTTP session between requests */
    protected abstract boolean keepsProfileInSession();

    /** @return the (not yet authenticated) subject the request names */
    public abstract ISubject readSubject(HttpServletRequest request) throws SecurityException;

    /** @return the authenticated subject; throws when the subject may not log in */
    protected abstract ISubject authenticateSubject(ISecurityProvider securityProvider, ISubject subject,
            HttpServletRequest request) throws SecurityException;
}
