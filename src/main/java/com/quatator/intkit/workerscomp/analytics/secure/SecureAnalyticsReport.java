/*
 * Security resource for the analytics report servlet: it claims requests whose URI path contains
 * "AnalyticsServlet" and requires the single permission named "accessAnalyticsReport" to run them.
 * The permission is looked up from the current security provider on each call, and a missing
 * permission raises an authorization failure with a localized message. No roles and no data item
 * are supplied.
 */
package com.quatator.intkit.workerscomp.analytics.secure;

import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.security.exception.AuthorizationFailedException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.security.resource.ISecureResource;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Manages a report's security.
 */
public class SecureAnalyticsReport implements ISecureResource {

    private static final long serialVersionUID = -42689075451401695L;

    /**
     * Identifier of this secure resource.
     */
    private static final Id ID = new Id(SecureAnalyticsReport.class.getName());

    /**
     * The single permission name required for every request this resource recognizes.
     */
    private static final String PERMISSION_NAME = "accessAnalyticsReport";

    /**
     * {@inheritDoc}.
     */
    public Id getId() {
        // Every instance reports the same id, built from the class name.
        return ID;
    }

    /**
     * {@inheritDoc}.
     */
    public boolean recognizesRequest(HttpServletRequest recognizedRequest,
            ISecurityProfile securityProfile) {
        String url = recognizedRequest.getRequestURI();
        // getRequestURI omits the query string, so only the path is matched, and the match is a
        // substring test anywhere in the path.
        return url.contains("AnalyticsServlet");
    }

    /**
     * {@inheritDoc}.
     */
    public Set<IPermission> getPermissionsNeededForExecutingRequest(
            HttpServletRequest recognizedRequest,
            ISecurityProfile securityProfile) throws AuthorizationFailedException {
        ISecurityProvider provider = SecurityProfileManager.get()
                .getSecurityProvider();
        Set<IPermission> permissionSet = new HashSet<IPermission>();

        // A fresh lookup by name on each request, so the provider's current permission definitions
        // are used.
        IPermission permission = provider.getPermission(PERMISSION_NAME);
        if (permission != null) {
            permissionSet.add(permission);
        } else {
            // When the provider has no such permission, a localized template has the permission
            // name substituted into it and is thrown rather than returning an empty set.
            String templateMsg = ResourceBundleManager
                    .get()
                    .getExceptionText("message.Security.PermissionNotFound");
            String msg = ResourceBundleStringUtils.makeSubstitutions(
                    templateMsg, PERMISSION_NAME);
            throw new AuthorizationFailedException(msg);
        }
        // On success the set always holds exactly one permission.
        return permissionSet;
    }

    /**
     * {@inheritDoc}.
     */
    public Set<IRole> getValidRolesNeededForExecutingRequest(
            HttpServletRequest recognizedRequest,
            ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
        // Returns null instead of a role set; this resource defines no roles.
        return null;
    }

    /**
     * {@inheritDoc}.
     */
    public Id getDataItemIdAssociatedWithRequest(
            HttpServletRequest recognizedRequest,
            ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
        // Returns null, so no data item is tied to the request.
        return null;
    }

}
