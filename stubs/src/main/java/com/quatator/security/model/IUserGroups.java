// Stand-in for the host platform's com.quatator.security.model.IUserGroups: the user groups of a profile.
package com.quatator.security.model;

import com.quatator.id.Id;

import java.util.Set;

/**
 * The user groups a user belongs to, one of them primary.
 */
public interface IUserGroups {

    boolean add(IUserGroup userGroup);

    IUserGroup getPrimaryUserGroup(IPrincipal principal);

    /**
     * @return the ids of the groups (and their child groups) that hold the principal
     */
    Set<Id> getUserGroupIds(IPrincipal principal);
}
