// Stand-in for the host platform's com.quatator.security.model.impl.UserGroup: a named group of users and child groups.
package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUserGroup;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A named group of users and child groups.
 */
public class UserGroup implements IUserGroup, Serializable {

    private static final long serialVersionUID = 1L;

    private Id id;

    private String name;

    /** Users and child groups. */
    protected Set<IPrincipal> members = new HashSet<IPrincipal>();

    public UserGroup() {
    }

    @Override
    public Id getId() {
        return id;
    }

    /** Sets the id (used by the model factory). */
    public void setId(Id id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Iterable<IPrincipal> members() {
        return members;
    }

    @Override
    public void addMember(IPrincipal member) {
        members.add(member);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Objects.equals(id, ((UserGroup) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "user group " + name + " (" + id + ")";
    }
}
