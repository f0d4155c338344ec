package com.quatator.intkit.core.security.model;

import com.quatator.id.Id;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.impl.UserGroups;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class IntKitUserGroups extends UserGroups {

    /**
     * Version id for this class.
     */
    private static final long serialVersionUID = -2140116602189533900L;
    /**
     * Only the Ids are serialized; readObject resolves them back to group references.
     */
    private Id primaryUserGroupId;
    private Id primaryDefaultUserGroupId;

    private transient IUserGroup primaryUserGroup;
    private transient IUserGroup primaryDefaultUserGroup;

    /**
     * IntKitUserGroups provides direct access to each member group.
     */
    private transient Map<Id, IUserGroup> directAccessUserGroups = new HashMap<Id, IUserGroup>();


    /*
     * Overrides the method to store user group in the internal hash map of the user group identifiers and
     * references to the UserGroup objects.
     * @see com.quatator.security.model.impl.UserGroups#add(com.quatator.security.model.IUserGroup)
     */
    @Override
    public boolean add(final IUserGroup userGroup) {
        // Indexed by Id before the base add, so a later group with the same Id replaces the
        // earlier one in this map, whatever the base add returns.
        this.directAccessUserGroups.put(userGroup.getId(), userGroup);

        return super.add(userGroup);
    }

    /*
     * Overrides in order to provide ability to affect primary IntKitUserGroup with setter
     * @see com.quatator.security.model.impl.UserGroups#getPrimaryUserGroup(com.quatator.security.model.IPrincipal)
     */
    @Override
    public IUserGroup getPrimaryUserGroup(final IPrincipal principal) {
        // An explicitly set primary group takes precedence over the base class choice.
        if(this.primaryUserGroup != null){
            return this.primaryUserGroup;
        } else {
            return super.getPrimaryUserGroup(principal);
        }
    }

    /**
     * A null argument falls back to the default primary group. The stored Id is updated only when
     * the result is non-null, so the old Id can outlive a cleared group. Returns the previous
     * group.
     */
    public IUserGroup setPrimaryUserGroup(final IUserGroup primaryUserGroup) {
        final IUserGroup previous = this.primaryUserGroup;
        if(primaryUserGroup == null){
            this.primaryUserGroup = this.primaryDefaultUserGroup;
        } else {
            this.primaryUserGroup = primaryUserGroup;
        }

        if(this.primaryUserGroup != null){
            this.primaryUserGroupId = this.primaryUserGroup.getId();
        }

        return previous;
    }

    public void setPrimaryDefaultUserGroup(final IUserGroup primaryDefaultUserGroup) {
        this.primaryDefaultUserGroup = primaryDefaultUserGroup;
        if(this.primaryDefaultUserGroup != null){
            this.primaryDefaultUserGroupId = this.primaryDefaultUserGroup.getId();
        }
    }

    /**
     * When no default is set, falls back to the current primary group.
     */
    public IUserGroup getPrimaryDefaultUserGroup(final IPrincipal principal) {
        return (this.primaryDefaultUserGroup != null) ? this.primaryDefaultUserGroup : getPrimaryUserGroup(principal);
    }


    /*
     * Lets client code search for any user group within the set of member user groups.
     */
    public IUserGroup getUserGroup(final Id searchId) {
        // Covers nested groups only after deserialization; before that, only groups passed to add
        // are indexed.
        return this.directAccessUserGroups.get(searchId);
    }

    /**
     * @param is
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject (final ObjectInputStream is) throws IOException, ClassNotFoundException {
        // The map and the primary group references are transient, so they are rebuilt here from
        // the serialized groups and stored Ids; an Id with no matching group yields null.
        is.defaultReadObject();
        // Transient fields not written or read ...

        this.directAccessUserGroups = new HashMap<Id, IUserGroup>();
        for (final IUserGroup group : this.groups) {
            addToDirectAccessMap(group);
        }

        this.primaryUserGroup = this.directAccessUserGroups.get(this.primaryUserGroupId);
        this.primaryDefaultUserGroup = this.directAccessUserGroups.get(this.primaryDefaultUserGroupId);

    }

    /**
     * Recursively indexes a group and every nested group by Id.
     */
    private void addToDirectAccessMap (final IUserGroup userGroup) {
        this.directAccessUserGroups.put(userGroup.getId(), userGroup);
        for (final IPrincipal principal : userGroup.members()) {
            if (principal instanceof IUserGroup) {
                final IUserGroup childUserGroup = (IUserGroup) principal;
                addToDirectAccessMap(childUserGroup);
            }
        }
    }


}
