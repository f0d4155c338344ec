// Stand-in for the host platform's com.quatator.security.profile.ISecurityProfile: the logged-in user's subject, groups and roles.
package com.quatator.security.profile;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.security.exception.DataAccessDeniedException;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroups;

import javax.servlet.http.HttpServletRequest;

/**
 * The logged-in user: subject, user groups and roles, and the request being served.
 */
public interface ISecurityProfile {

    ISubject getSubject();

    void setSubject(ISubject subject);

    IUserGroups getUserGroups();

    void setUserGroups(IUserGroups userGroups);

    IRoles getRoles();

    void setRoles(IRoles roles);

    /** @return the request being served with this profile, or null outside a request */
    HttpServletRequest getRequest();

    /** @return the audit link naming the user */
    AuditLink getSubjectAuditLink();

    void checkDataAccess(Id dataItemId) throws DataAccessDeniedException;
}
