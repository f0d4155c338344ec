// Stand-in for the host platform's com.quatator.security.resource.ISecureResource: what a guarded URL needs of the user.
package com.quatator.security.resource;

import com.quatator.id.Id;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * A guarded resource: which requests it recognises and what they need (null means nothing).
 */
public interface ISecureResource extends Serializable {

    Id getId();

    boolean recognizesRequest(HttpServletRequest request, ISecurityProfile securityProfile) throws SecurityException;

    /** @return roles of which the user needs one, or null */
    Set<IRole> getValidRolesNeededForExecutingRequest(HttpServletRequest request, ISecurityProfile securityProfile)
            throws SecurityException;

    /** @return permissions the user needs all of, or null */
    Set<IPermission> getPermissionsNeededForExecutingRequest(HttpServletRequest request, ISecurityProfile securityProfile)
            throws SecurityException;

    /** @return the data item the request reads, whose access is checked, or null */
    Id getDataItemIdAssociatedWithRequest(HttpServletRequest request, ISecurityProfile securityProfile)
            throws SecurityException;
}
