// Stand-in for the host platform's com.quatator.security.model.impl.Roles: the roles of a profile.
package com.quatator.security.model.impl;

import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The roles of a profile.
 */
public class Roles implements IRoles, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IRole> roles = new ArrayList<IRole>();

    @Override
    public boolean add(IRole role) {
        return roles.add(role);
    }

    @Override
    public IRole[] getRoles() {
        return roles.toArray(new IRole[0]);
    }

    @Override
    public String toString() {
        return roles.toString();
    }
}
