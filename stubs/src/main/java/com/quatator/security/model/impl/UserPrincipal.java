// Stand-in for the host platform's com.quatator.security.model.impl.UserPrincipal: a user's id and login id.
package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IUserPrincipal;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user's internal id and login id.
 */
public class UserPrincipal implements IUserPrincipal, Serializable {

    private static final long serialVersionUID = 1L;

    private Id id;

    private final String loginId;

    public UserPrincipal(Id id, String loginId) {
        this.id = id;
        this.loginId = loginId;
    }

    @Override
    public Id getId() {
        return id;
    }

    @Override
    public void setId(Id id) {
        this.id = id;
    }

    @Override
    public String getLoginId() {
        return loginId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserPrincipal && Objects.equals(loginId, ((UserPrincipal) other).loginId)
                && Objects.equals(id, ((UserPrincipal) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(loginId);
    }

    @Override
    public String toString() {
        return loginId + " (" + id + ")";
    }
}
