// Stand-in for the host platform's com.quatator.security.model.impl.UserGroups: the user groups of a profile.
package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The user groups of a profile; the primary one is by default the first group that holds the user.
 */
public class UserGroups implements IUserGroups, Serializable {

    private static final long serialVersionUID = 1L;

    /** The top-level groups in the order added. */
    protected List<IUserGroup> groups = new ArrayList<IUserGroup>();

    @Override
    public boolean add(IUserGroup userGroup) {
        return groups.add(userGroup);
    }

    @Override
    public IUserGroup getPrimaryUserGroup(IPrincipal principal) {
        for (IUserGroup group : groups) {
            for (IPrincipal member : group.members()) {
                if (member.equals(principal)) {
                    return group;
                }
            }
        }
        return groups.isEmpty() ? null : groups.get(0);
    }

    @Override
    public Set<Id> getUserGroupIds(IPrincipal principal) {
        Set<Id> ids = new LinkedHashSet<Id>();
        for (IUserGroup group : groups) {
            collect(group, ids);
        }
        return ids;
    }

    private static void collect(IUserGroup group, Set<Id> ids) {
        ids.add(group.getId());
        for (IPrincipal member : group.members()) {
            if (member instanceof IUserGroup) {
                collect((IUserGroup) member, ids);
            }
        }
    }
}
