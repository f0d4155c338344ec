// Stand-in for the host platform's com.quatator.security.model.impl.Subject: the requesting user with credentials and account state.
package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.IUserPrincipal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The requesting user: principal, credentials, name and whether the account is locked.
 */
public class Subject implements ISubject, Serializable {

    private static final long serialVersionUID = 1L;

    private IUserPrincipal principal;

    private Map<Object, Object> credentials;

    private IUserInfo userInfo;

    private boolean accountLocked;

    public Subject() {
        this(null, new HashMap<Object, Object>());
    }

    public Subject(IUserPrincipal principal, Map<Object, Object> credentials) {
        this.principal = principal;
        this.credentials = credentials;
    }

    @Override
    public Id getId() {
        return principal == null ? null : principal.getId();
    }

    @Override
    public String getLoginId() {
        return principal == null ? null : principal.getLoginId();
    }

    @Override
    public IUserPrincipal getPrincipal() {
        return principal;
    }

    /** Sets the principal (used by the model factory). */
    public void setPrincipal(IUserPrincipal principal) {
        this.principal = principal;
    }

    @Override
    public Map<Object, Object> getCredentials() {
        return credentials;
    }

    @Override
    public void setCredentials(Map<Object, Object> credentials) {
        this.credentials = credentials;
    }

    @Override
    public IUserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public void setUserInfo(IUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public boolean getAccountLocked() {
        return accountLocked;
    }

    public void setAccountLocked(boolean accountLocked) {
        this.accountLocked = accountLocked;
    }

    /** The platform's own account expiry: none here. */
    @Override
    public boolean hasAccountExpired() {
        return false;
    }

    /** The platform's own password expiry: none here. */
    @Override
    public boolean hasPasswordExpired() {
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Subject && Objects.equals(principal, ((Subject) other).principal);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(principal);
    }

    @Override
    public String toString() {
        return "subject " + principal + ", account locked: " + accountLocked;
    }
}
