// Stand-in for the host platform's com.quatator.security.filter.SecurityFilter: establishes the request's profile and checks the secure resources.
package com.quatator.security.filter;

import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.security.exception.AuthorizationFailedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The security filter: calls {@link #customInitialize}, acquires the request's profile from the profile manager
 * (the class named by the init-param {@code profile_manager_class}, else the application's), checks each
 * registered secure resource that recognises the request (its permissions all held, one of its roles held, its data
 * item accessible), then passes the request on; a {@link SecurityException} goes to
 * {@link #handleSecurityException}, which answers the request unless it returns true. {@link #customTearDown}
 * runs at the end. The thread's logging context holds the request's session meanwhile. Secure resource factories are registered by the setting {@code security.secure_resource_factories}.
 */
public abstract class SecurityFilter implements Filter {

    private FilterConfig filterConfig;

    private ISecurityProfileManager profileManager;

    private List<ISecureResourceFactory> factories;

    @Override
    public void init(FilterConfig config) throws ServletException {
        this.filterConfig = config;
        String managerClass = config.getInitParameter("profile_manager_class");
        if (managerClass != null) {
            profileManager = SecurityProfileManager.create(managerClass);
        }
    }

    public ServletContext getServletContext() {
        return filterConfig.getServletContext();
    }

    private ISecurityProfileManager getProfileManager() {
        return profileManager != null ? profileManager : SecurityProfileManager.get();
    }

    private synchronized List<ISecureResourceFactory> getFactories() throws SecurityException {
        if (factories == null) {
            List<ISecureResourceFactory> list = new ArrayList<ISecureResourceFactory>();
            String names = AppProperties.getAppProperties().getStringProperty("security.secure_resource_factories", "");
            for (String name : names.split(",")) {
                if (!name.trim().isEmpty()) {
                    try {
                        list.add((ISecureResourceFactory) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                    } catch (ReflectiveOperationException e) {
                        throw new SecurityException(e);
                    }
                }
            }
            factories = list;
        }
        return factories;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        ISecurityProfile profile = null;
        try {
            customInitialize(request, response);
            try {
                profile = getProfileManager().acquire(request, response);
                LoggingContextStore.setLoggingContext(new LoggingContext(request.getSession(false)));
                checkSecureResources(request, profile);
            } catch (SecurityException e) {
                if (!handleSecurityException(e, request, response, profile)) {
                    return;
                }
            }
            chain.doFilter(request, response);
        } finally {
            customTearDown(request, response, profile);
            LoggingContextStore.setLoggingContext(null);
        }
    }

    private void checkSecureResources(HttpServletRequest request, ISecurityProfile profile) throws SecurityException {
        for (ISecureResourceFactory factory : getFactories()) {
            ISecureResource resource = factory.create(profile);
            if (!resource.recognizesRequest(request, profile)) {
                continue;
            }
            Set<IPermission> permissions = resource.getPermissionsNeededForExecutingRequest(request, profile);
            if (permissions != null) {
                for (IPermission permission : permissions) {
                    if (!holdsPermission(profile, permission)) {
                        throw new AuthorizationFailedException("User " + profile.getSubject().getLoginId()
                                + " lacks the permission " + permission.getName() + " for " + request.getRequestURI());
                    }
                }
            }
            Set<IRole> roles = resource.getValidRolesNeededForExecutingRequest(request, profile);
            if (roles != null && !roles.isEmpty() && !holdsRole(profile, roles)) {
                throw new AuthorizationFailedException("User " + profile.getSubject().getLoginId()
                        + " holds none of the roles " + roles + " for " + request.getRequestURI());
            }
            if (resource.getDataItemIdAssociatedWithRequest(request, profile) != null) {
                profile.checkDataAccess(resource.getDataItemIdAssociatedWithRequest(request, profile));
            }
        }
    }

    private static boolean holdsPermission(ISecurityProfile profile, IPermission permission) {
        IRoles roles = profile.getRoles();
        if (roles != null) {
            for (IRole role : roles.getRoles()) {
                for (IPermission held : role.getPermissions()) {
                    if (held.getName().equals(permission.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean holdsRole(ISecurityProfile profile, Set<IRole> needed) {
        if (profile.getRoles() != null) {
            for (IRole role : profile.getRoles().getRoles()) {
                for (IRole neededRole : needed) {
                    if (neededRole.getName().equals(role.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Answers a request whose profile cannot be established or that lacks a right.
     *
     * @return true to pass the request on all the same
     */
    protected abstract boolean handleSecurityException(SecurityException securityException, HttpServletRequest request,
            HttpServletResponse response, ISecurityProfile securityProfile) throws ServletException, IOException;

    /** Called first for each request. */
    protected void customInitialize(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
    }

    /** Called last for each request, with the profile (null when none was established). */
    protected void customTearDown(HttpServletRequest request, HttpServletResponse response,
            ISecurityProfile securityProfile) throws IOException, ServletException {
    }

    @Override
    public void destroy() {
    }
}
