// Stand-in for the host platform's com.quatator.security.provider.ISecurityProvider: where profile managers find users, groups, roles and permissions.
package com.quatator.security.provider;

import com.quatator.id.Id;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;

/**
 * Finds users, user groups, roles and permissions.
 */
public interface ISecurityProvider {

    /** @return the permission of that name, or null */
    IPermission getPermission(String name);

    /** @return the user of that login id, or null */
    ISubject getSubject(String loginId) throws SecurityException;

    ISubject getSubject(Id subjectId) throws SecurityException;

    /** @return the user group of that name, or null */
    IUserGroup getUserGroup(String name) throws SecurityException;

    IUserGroups getUserGroups(Id subjectId) throws SecurityException;

    IRoles getRoles(Id subjectId) throws SecurityException;
}
