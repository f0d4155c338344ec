// Stand-in for the host platform's com.quatator.security.model.IRole: a role and its permissions.
package com.quatator.security.model;

import java.util.Set;

/**
 * A role: a name and the permissions it grants.
 */
public interface IRole {

    String getName();

    void addPermission(IPermission permission);

    /**
     * @return the permissions the role grants (read by the security filter's permission check)
     */
    Set<IPermission> getPermissions();
}
