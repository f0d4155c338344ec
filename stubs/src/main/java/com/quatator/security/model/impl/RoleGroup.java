// Stand-in for the host platform's com.quatator.security.model.impl.RoleGroup: a role definition (a row of the role table) and its holders.
package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.IUserPrincipal;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A role definition (its name) and the users holding it.
 */
public class RoleGroup implements IRoleGroup, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final Set<IUserPrincipal> members = new HashSet<IUserPrincipal>();

    public RoleGroup(Id id, String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void addMember(IUserPrincipal member) {
        members.add(member);
    }
}
