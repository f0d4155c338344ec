// Stand-in for the host platform's com.quatator.security.model.impl.Role: a role held by a profile, with its permissions.
package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A role held by a profile and the permissions it grants.
 */
public class Role implements IRole, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final Set<IPermission> permissions = new LinkedHashSet<IPermission>();

    public Role(Id id, String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void addPermission(IPermission permission) {
        permissions.add(permission);
    }

    @Override
    public Set<IPermission> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return name + permissions;
    }
}
