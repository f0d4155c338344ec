/*
 * Builds a tree of user groups on top of UserGroup. Members that are themselves IntKitUserGroup
 * instances act as children, and a transient parent link points back up. Each group carries
 * licensing entries, contact info and a type string. isSupported runs IntKitLicensingInfo.search
 * over the licensing list, and findGroupByType walks up through parents before searching down
 * through children. clone deep-copies child groups and rewires their parent links, and readObject
 * restores parent links after deserialization.
 */
package com.quatator.intkit.core.security.model;

import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.model.impl.UserGroup;
import com.quatator.service.text.EqualityChecker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class IntKitUserGroup extends UserGroup implements Cloneable, IDisplayIdentity {

    private static final long serialVersionUID = 4213482007349971450L;

    /**
     * Never null: it is initialized here and replaced with a fresh list in clone. setLicensingInfo
     * appends rather than replaces, and getLicensingInfo returns copies.
     */
    private List<IntKitLicensingInfo> licensingInfoList = new ArrayList<IntKitLicensingInfo>();

    private IntKitUserGroupContactInfo contactInfo;

    /**
     * Transient, so it is set again by the parent's readObject and by clone. A group that is never
     * added under another keeps null.
     */
    private transient IntKitUserGroup parent;

    private String type;

    /**
     * Adds the given licensing information to this group's licensing information.
     */
    public void setLicensingInfo (final List<IntKitLicensingInfo> licensingInfoList) {
        // A null list is ignored. Entries already present are not deduplicated, since the backing
        // list is an ArrayList.
        if (licensingInfoList != null) {
            this.licensingInfoList.addAll(licensingInfoList);
        }
    }

    /**
     * Returns a copy of the currently configured licensing info.
     */
    public List<IntKitLicensingInfo> getLicensingInfo () {
        return new ArrayList<IntKitLicensingInfo>(this.licensingInfoList);
    }

    public boolean isSupported (final IntKitLicensingInfo licensingInfo) {
        // True when at least one configured entry matches the query. An empty licensing list
        // therefore supports nothing.
        return !IntKitLicensingInfo.search(this.licensingInfoList, licensingInfo).isEmpty();
    }

    public IntKitUserGroup getParent () {
        return this.parent;
    }

    public void setParent (final IntKitUserGroup parent) {
        this.parent = parent;
    }

    @Override
    public Object clone () {
        try {
            // super.clone is shallow and would leave the members set and licensing list shared
            // with the original, so both are replaced with fresh collections before refilling.
            final IntKitUserGroup copy = (IntKitUserGroup) super.clone();
            copy.members = new HashSet<IPrincipal>(this.members.size());
            copy.licensingInfoList = new ArrayList<IntKitLicensingInfo>(this.licensingInfoList);

            // Non-group principals are shared by reference. Each child group is cloned recursively
            // and reparented to the copy, so parent links inside the copied subtree point at
            // copies.
            for (final IPrincipal principal : this.members) {
                if (!(principal instanceof IntKitUserGroup)) {
                    copy.addMember(principal);
                    continue;
                }
                final IntKitUserGroup userGroup = (IntKitUserGroup) principal;
                final IntKitUserGroup copyUserGroup = (IntKitUserGroup) userGroup.clone();
                copy.addMember(copyUserGroup);
                copyUserGroup.setParent(copy);
            }
            return copy;
        } catch (final CloneNotSupportedException cnse) {
            throw new UnsupportedOperationException(cnse); // never expected
        }

    }



    /**
     * Recurses into child groups before adding to this group, so a user added at one level becomes
     * a member of every group beneath it as well as this one.
     */
    public void addUserPrincipal (final IUserPrincipal principal) {
        for (final IPrincipal memberPrincipal : this.members) {
            if (memberPrincipal instanceof IntKitUserGroup) {
                final IntKitUserGroup memberGroup = (IntKitUserGroup) memberPrincipal;
                memberGroup.addUserPrincipal(principal);
            }
        }
        addMember(principal);
    }

    public IntKitUserGroupContactInfo getContactInfo () {
        return this.contactInfo;
    }

    public void setContactInfo (final IntKitUserGroupContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    @Override
    public String toString () {
        final StringBuilder stateAsString = new StringBuilder(super.toString());
        stateAsString.append(" IntegrationUserGroup [licensingInfoList=");
        stateAsString.append(this.licensingInfoList);
        stateAsString.append(", contactInfo=");
        stateAsString.append(this.contactInfo);
        stateAsString.append(", type=");
        stateAsString.append(this.type);
        stateAsString.append(']');
        return stateAsString.toString();
    }

    public String getType () {
        return this.type;
    }

    public void setType (final String type) {
        this.type = type;
    }

    /**
     * Checks this group's type, then each ancestor's in turn, returning the nearest match. Returns
     * null once a group without a parent fails to match.
     */
    private IntKitUserGroup searchByTypeUpward (final String type) {
        if (EqualityChecker.areEqual(new Object[] {this.type, type})) {
            return this;
        } else {
            if (this.parent != null) {
                return this.parent.searchByTypeUpward(type);
            }
        }
        return null;
    }

    /**
     * Depth-first and preorder, in member iteration order. The first matching descendant is
     * returned, so which of two same-type siblings is returned depends on the members set's order.
     */
    private IntKitUserGroup searchByTypeDownward (final String type) {
        if (EqualityChecker.areEqual(new Object[] {this.type, type})) {
            return this;
        } else {
            for (final IPrincipal memberPrincipal : this.members) {
                if (memberPrincipal instanceof IntKitUserGroup) {
                    final IntKitUserGroup group = (IntKitUserGroup) memberPrincipal;
                    final IntKitUserGroup candidate = group.searchByTypeDownward(type);
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches first upward, then down from this group for any group with the given type.
     * @param type of <code>UserGroup</code> to find.
     * @return the first <code>UserGroup</code> of the given type found, or <code>null</code> if
     * no <code>UserGroup</code> of the given type is found for this group.
     */
    public IntKitUserGroup findGroupByType (final String type) {
        // The upward pass checks this group itself first, so the downward pass runs only when
        // neither this group nor any ancestor matches. Example: with root type A, child B and
        // grandchild C, calling on B for A returns the root, and calling for C returns the
        // grandchild.
        IntKitUserGroup group = searchByTypeUpward(type);
        if (group == null) {
            group = searchByTypeDownward(type);
        }
        return group;
    }

    /**
     * Adds each group before its children, giving a preorder list that starts with the group the
     * search began from.
     */
    private static void getChildUserGroups (final List<IntKitUserGroup> userGroups, final IntKitUserGroup parent) {
        userGroups.add(parent);
        for (final IPrincipal child : parent.members) {
            if (child instanceof IntKitUserGroup) {
                getChildUserGroups(userGroups, (IntKitUserGroup) child);
            }
        }
    }

    public List<IntKitUserGroup> getUserGroups () {
        final List<IntKitUserGroup> userGroups = new ArrayList<IntKitUserGroup>();
        getChildUserGroups(userGroups, this);
        return userGroups;
    }

    @Override
    public String getDisplayName () {
        return getName ();
    }

    private void readObject (final ObjectInputStream is) throws IOException, ClassNotFoundException {
        // Default deserialization must run first to restore members, which the loop reads. Each
        // child's own readObject links its children in turn, so the whole tree is relinked.
        is.defaultReadObject();

        // the parent link is transient, so restore it on the child groups
        for (final IPrincipal principal : members()) {
            if (principal instanceof IntKitUserGroup) {
                final IntKitUserGroup childUserGroup = (IntKitUserGroup) principal;
                childUserGroup.setParent(this);
            }
        }
    }

}
