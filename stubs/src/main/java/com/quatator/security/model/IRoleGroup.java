// Stand-in for the host platform's com.quatator.security.model.IRoleGroup: a role definition and the users holding it.
package com.quatator.security.model;

/**
 * A role definition (name, description) and the users holding it.
 */
public interface IRoleGroup {

    void addMember(IUserPrincipal member);
}
