/*
 * Treats requests to the analytics reports servlet as a secured resource. A request is matched by
 * its URI alone, and running it then needs one permission, looked up by name from the active
 * security provider. No roles or data item are tied to the request, so those two methods return
 * null. The only state is the constant id and permission name, so every instance behaves the same.
 */
package com.quatator.intkit.analytics.secure;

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

public class SecureAnalyticsReport implements ISecureResource {

	private static final long serialVersionUID = -42689075451401695L;

	/**
	 * Built from the fully qualified class name, so every instance reports the same identity.
	 */
	private static final Id ID = new Id(SecureAnalyticsReport.class.getName());
	private static final String PERMISSION_NAME = "accessAnalyticsReport"; //$NON-NLS-1$
	
	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getId()
	 */
	public Id getId() {
		return ID;
	}
	
	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#recognizesRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	public boolean recognizesRequest(final HttpServletRequest recognizedRequest, final ISecurityProfile securityProfile) {
		String url = recognizedRequest.getRequestURI();
		// This is a substring test, so a URI with any prefix or suffix around the servlet name
		// also matches; the security profile is not consulted.
		return url.contains("AnalyticsReportsServlet"); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getPermissionsNeededForExecutingRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	public Set<IPermission> getPermissionsNeededForExecutingRequest(final HttpServletRequest recognizedRequest, final ISecurityProfile securityProfile) throws AuthorizationFailedException {
		ISecurityProvider provider = SecurityProfileManager.get().getSecurityProvider();
		Set<IPermission> permissionSet = new HashSet<IPermission>();
		// The permission is looked up on every call, so the returned set holds at most this one
		// entry.
		IPermission permission = provider.getPermission(PERMISSION_NAME);
		
		if (permission != null) {
			permissionSet.add(permission);
		} else {
			// When the provider does not know the permission, the request is refused with an
			// exception whose message template is filled with the permission name, rather than an
			// empty set being returned.
			String templateMsg = ResourceBundleManager.get().getExceptionText("message.Security.PermissionNotFound"); //$NON-NLS-1$
			String resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(templateMsg, PERMISSION_NAME);
			throw new AuthorizationFailedException(resolvedMsg);
		}
		
		// Each call returns a newly built set.
		return permissionSet;
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getValidRolesNeededForExecutingRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	public Set<IRole> getValidRolesNeededForExecutingRequest(final HttpServletRequest recognizedRequest, final ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		// no implementation
		return null;
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getDataItemIdAssociatedWithRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	public Id getDataItemIdAssociatedWithRequest(final HttpServletRequest recognizedRequest, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		//no implementation
		return null;
	}
	
}
