// Stand-in for the host platform's com.quatator.security.model.IUserGroup: a group of users and groups.
package com.quatator.security.model;

/**
 * A group whose members are users and (child) groups.
 */
public interface IUserGroup extends IPrincipal {

    String getName();

    Iterable<IPrincipal> members();

    void addMember(IPrincipal member);
}
