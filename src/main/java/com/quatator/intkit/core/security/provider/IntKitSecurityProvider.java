package com.quatator.intkit.core.security.provider;

import com.quatator.id.Id;
import com.quatator.intkit.core.security.SecurityProperties;
import com.quatator.intkit.core.security.id.IdProvider;
import com.quatator.intkit.core.security.model.IntKitSubject;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The Class Carrier Specific Backend Security Provider implementation.
 *
 */
public final class IntKitSecurityProvider implements ISecurityProvider {

    /**
     * Create and initialize a SecurityProvider
     *
     * @return a new instance of the SecurityProvider
     */
    public static IntKitSecurityProvider create() {
        return new IntKitSecurityProvider();
    }

    /** The model factory. */
    private final SecurityModelFactory factory = SecurityModelFactory.get();

    /** The subject provider. */
    private final SubjectProvider subjectProvider = new SubjectProvider(this);

    /** The user group provider. */
    private final UserGroupProvider userGroupProvider = new UserGroupProvider(this);

    /** The role provider. */
    private final RoleProvider roleProvider = new RoleProvider(userGroupProvider);

    /** The request. */
    private HttpServletRequest request;

    /**
     * Private constructor to prevent instantiation of this class except from within itself.
     */
    private IntKitSecurityProvider() {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.security.provider.ISecurityProvider#getPermission(java.lang.String)
     */
    @Override
    public IPermission getPermission(String permissionName) {
        return PermissionProvider.getPermission(permissionName);
    }

    /**
     * Looks up a role by name with no user principal to add as a group member.
     */
    public IRole getRole(String roleName) throws SecurityException {
        return roleProvider.getRole(roleName, null);
    }

    /**
     * Resolves the subject first so roles come from that subject's profile data.
     */
    public IRoles getRoles(Id subjectId) throws SecurityException {
        ISubject subject = subjectProvider.getSubject(subjectId);
        return roleProvider.getRoles(subject);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.security.provider.ISecurityProvider#getSubject(java.lang.String)
     */
    @Override
    public ISubject getSubject(String loginId) throws SecurityException {
        return subjectProvider.getSubject(loginId);
    }

    @Override
    public ISubject getSubject(Id subjectId) throws SecurityException {
        return subjectProvider.getSubject(subjectId);
    }

    public ISubject getSubjectByEmailAddress(String emailAddress) throws SecurityException {
        throw new UnsupportedOperationException("getSubjectByEmailAddress");
    }

    @Override
    public IUserGroup getUserGroup(String userGroupName) throws SecurityException {
        return userGroupProvider.getUserGroup(userGroupName);
    }

    /**
     * Resolves the subject first so groups come from that subject's profile data.
     */
    public IUserGroups getUserGroups(Id subjectId) throws SecurityException {
        ISubject subject = subjectProvider.getSubject(subjectId);
        return userGroupProvider.getUserGroups(subject);
    }

    public void modifySubject(ISecurityProfile securityProfile, ISubject subject) throws SecurityException {
        throw new UnsupportedOperationException("modifySubject");
    }

    /**
     * Acquires an {@link Id} from the supplied id provider, or from the supplied String if no
     * provision is required because the provisioning property is off, and the supplied id value is
     * numeric
     *
     * @param idProvider
     *            The id provider
     * @param idValue
     *            The supplied id value from the external system
     * @param name
     *            The name of the entity to which this id belongs
     * @return The {@link Id}
     * @throws SecurityException
     *             If there was a problem acquiring the id
     */
    public static Id acquireId(IdProvider idProvider, String idValue, String name) throws SecurityException {
        // An empty id value, or numeric provisioning switched on, always sends the request through
        // the id provider without a preset id.
        boolean forceUseOfIdProvider = StringUtilities.isEmpty(idValue) || SecurityProperties.numericProvisioningOn();

        if (!forceUseOfIdProvider) {

            // Only a value that parses as an int is passed to the provider as the id to use; "42"
            // becomes Id 42, while "abc" falls through to plain provisioning.
            try {
                int numericValue = Integer.parseInt(idValue);
                idProvider.setIdToUse(new Id(numericValue));
            }
            catch (NumberFormatException nfe) {
                // The flag is set here but not read afterwards; the preset of an earlier numeric
                // value is cleared so that the provider creates a new id.
                forceUseOfIdProvider = true;
                idProvider.setIdToUse(null);
            }
        }

        Id acquiredId;
        // The provider's own exception is wrapped so callers only ever deal with
        // SecurityException.
        try {
            acquiredId = idProvider.acquire(name);
        }
        catch (APException apException) {
            throw new SecurityException(apException);
        }

        return acquiredId;
    }

    /**
     * Reverse lookup string.
     *
     * @param idProvider
     *            the id provider
     * @param id
     *            the id
     * @return the string
     * @throws SecurityException
     *             the security exception
     */
    public static String reverseLookup(IdProvider idProvider, Id id) throws SecurityException {
        String value = null;
        try {
            value = idProvider.reverseLookup(id);
        }
        catch (APException apException) {
            throw new SecurityException(apException);
        }

        // A null lookup result is turned into an exception, so this method never returns null.
        if (value != null) {
            return value;
        }

        throw new SecurityException("Reverse lookup failed for Id: " + id.toString());
    }

    /**
     * Gets the user group.
     *
     * @param groupId
     *            the group id
     * @param loadMembers
     *            the load members
     * @param loadGroups
     *            the load groups
     * @return the user group
     * @throws SecurityException
     *             the security exception
     */
    public IUserGroup getUserGroup(Id groupId, boolean loadMembers, boolean loadGroups)
            throws com.quatator.security.exception.SecurityException {
        // Only the group id is passed on; the member and group loading flags have no effect here.
        return userGroupProvider.getUserGroup(groupId);
    }

    /**
     * Returns the request.
     *
     * @return Returns the request.
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Sets the request.
     *
     * @param request
     *            The request to set.
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;

    }

    /**
     * Gets the factory.
     *
     * @return the factory
     */
    public SecurityModelFactory getFactory() {
        return factory;
    }

    /**
     * Gets the roles by user group.
     *
     * @param subject
     *            the subject
     * @return the roles by user group
     * @throws SecurityException
     *             the security exception
     */
    public Map<Id, IRoles> getRolesByUserGroup(ISubject subject) throws SecurityException {
        return roleProvider.getRolesByUserGroup(subject);
    }

    /**
     * Gets the subjects belonging to the given user group.
     *
     * @param userGroupId
     *            the user group id
     * @return the subjects of the user group
     * @throws SecurityException
     *             the security exception
     */
    public List<IntKitSubject> getSubjectsForUserGroup(Id userGroupId) throws SecurityException {
        return subjectProvider.getSubjectsForUserGroup(userGroupId);
    }
}
