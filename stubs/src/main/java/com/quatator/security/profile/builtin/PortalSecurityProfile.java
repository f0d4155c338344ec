// Stand-in for the host platform's com.quatator.security.profile.builtin.PortalSecurityProfile: a plain holder of the user's subject, groups and roles.
package com.quatator.security.profile.builtin;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.security.exception.DataAccessDeniedException;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the user's subject, user groups and roles, and the request being served.
 */
public class PortalSecurityProfile implements ISecurityProfile, Serializable {

    private static final long serialVersionUID = 1L;

    private ISubject subject;

    private IUserGroups userGroups;

    private IRoles roles;

    private transient HttpServletRequest request;

    @Override
    public ISubject getSubject() {
        return subject;
    }

    @Override
    public void setSubject(ISubject subject) {
        this.subject = subject;
    }

    @Override
    public IUserGroups getUserGroups() {
        return userGroups;
    }

    @Override
    public void setUserGroups(IUserGroups userGroups) {
        this.userGroups = userGroups;
    }

    @Override
    public IRoles getRoles() {
        return roles;
    }

    @Override
    public void setRoles(IRoles roles) {
        this.roles = roles;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    /** Sets the request being served (done when the profile is acquired). */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public AuditLink getSubjectAuditLink() {
        return AuditLink.create(subject.getId(), "subject", subject.getLoginId());
    }

    /** The platform's own data access rule is not kept here: every item is allowed. */
    @Override
    public void checkDataAccess(Id dataItemId) throws DataAccessDeniedException {
    }
}
