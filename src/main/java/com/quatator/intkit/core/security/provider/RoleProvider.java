package com.quatator.intkit.core.security.provider;

import com.quatator.database.provider.BaseSecurityDBProvider;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.intkit.core.security.model.IntKitSubject;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.text.StringUtilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class RoleProvider implementation.
 *
 */
class RoleProvider extends BaseSecurityDBProvider {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggingManager.getLogger(RoleProvider.class.getPackage().getName());

    /** The Constant KEY_COLUMN_NAME. */
    private static final String KEY_COLUMN_NAME = "role_id";

    /** The Constant ROLE_TABLE_NAME. */
    private static final String ROLE_TABLE_NAME = "role";

    /** The Constant ROLE_TABLE_NON_KEY_COLUMN_NAME_LIST. */
    private static final String[] ROLE_TABLE_NON_KEY_COLUMN_NAME_LIST =
        {"role_name", "role_description", "last_update_by", "last_update"};

    /** The select role statement. */
    private static final String SELECT_ROLE_STATEMENT =
        databaseAgent.normalizeSQLStatement(buildSelectStatement(ROLE_TABLE_NAME, KEY_COLUMN_NAME,
            ROLE_TABLE_NON_KEY_COLUMN_NAME_LIST));

    /** The Constant SELECT_ROLE_BY_NAME_STATEMENT. */
    private static final String SELECT_ROLE_BY_NAME_STATEMENT =
        databaseAgent.normalizeSQLStatement("select role_id from ${db_table_prefix}role where role_name=?");

    /** The permission provider. */
    private final PermissionProvider permissionProvider = new PermissionProvider();

    /** The user group provider. */
    private final UserGroupProvider userGroupProvider;

    /**
     * Instantiates a new role provider.
     *
     * @param userGroupProvider
     *            The user group provider.
     */
    public RoleProvider(UserGroupProvider userGroupProvider) {
        super(null);
        this.userGroupProvider = userGroupProvider;
    }

    /**
     * Adds the permissions to role.
     *
     * @param role
     *            The role to which to add the permissions.
     * @param permissions
     *            The permissions to add.
     */
    private static void addPermissionsToRole(IRole role, Set<IPermission> permissions) {
        Iterator<IPermission> iterator = permissions.iterator();
        while (iterator.hasNext()) {
            role.addPermission(iterator.next());
        }
    }

    /**
     * Gets the role group.
     *
     * @param roleId
     *            The role id.
     * @return The role group.
     * @throws SecurityException
     *             The security exception.
     */
    private IRoleGroup getRoleGroup(Id roleId) throws SecurityException {

        // Resources are not closed here; the calling getRole decides when to close them.
        try {
            getConnection(false);
            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ROLE_STATEMENT);

            pstmt.setInt(1, roleId.intValue());

            ResultSet roleGroupResultSet = dbResourceAgent.executeQuery(pstmt);

            IRoleGroup roleGroup = null;
            // Only the first row is used; a missing role yields null.
            if (roleGroupResultSet.next()) {
                roleGroup = modelFactory.createRoleGroup(roleId, roleGroupResultSet.getString(2),
                    roleGroupResultSet.getString(3));
                // Column 5 is last_update and column 4 is last_update_by in the role select.
                transferUpdateInfo(roleGroupResultSet, 5, 4, roleGroup);
            }
            return roleGroup;
        }
        catch (SQLException exception) {
            ExceptionLogger.log(exception, this.getClass(), "getRoleGroup");
            throw SecurityException.createSecurityException(exception);
        }
    }

    /**
     * Gets the role.
     *
     * @param roleId
     *            The role id.
     * @param userPrincipalOfInterest
     *            The user principal of interest.
     * @param closeResourcesOnExit
     *            The close resources on exit.
     * @return The role.
     * @throws SecurityException
     *             The security exception.
     */
    private IRole getRole(Id roleId, IUserPrincipal userPrincipalOfInterest, boolean closeResourcesOnExit)
        throws SecurityException {

        try {
            IRoleGroup roleGroup = getRoleGroup(roleId);
            if (roleGroup == null) {
                return null;
            }

            // The principal is added to the role group only when one is supplied.
            if (userPrincipalOfInterest != null) {
                roleGroup.addMember(userPrincipalOfInterest);
            }

            IRole role = modelFactory.createRole(roleId, roleGroup);
            // The permission provider shares this provider's database agent, so the permission
            // query runs on the same connection.
            permissionProvider.useDatabaseResourceAgent(dbResourceAgent);
            Set<IPermission> permissions = permissionProvider.getPermissionsForRole(roleId);
            addPermissionsToRole(role, permissions);
            LOGGER.fine(String.format("Created role with id '%s' and name '%s'", roleId, role.getName()));
            return role;
        }
        finally {
            if (closeResourcesOnExit) {
                dbResourceAgent.closeDatabaseResources(this);
            }
        }
    }

    /**
     * Gets the role.
     *
     * @param roleId
     *            The role id.
     * @param userPrincipalOfInterest
     *            The user principal of interest.
     * @return The role.
     * @throws SecurityException
     *             The security exception.
     */
    public IRole getRole(Id roleId, IUserPrincipal userPrincipalOfInterest) throws SecurityException {
        return getRole(roleId, userPrincipalOfInterest, true);
    }

    /**
     * Gets the role.
     *
     * @param roleName
     *            The role name.
     * @param userPrincipalOfInterest
     *            The user principal of interest.
     * @return The role.
     * @throws SecurityException
     *             The security exception.
     */
    public IRole getRole(String roleName, IUserPrincipal userPrincipalOfInterest) throws SecurityException {
        try {
            LOGGER.fine(String.format("Locating role record for external role named %s.", roleName));
            getConnection(false);
            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ROLE_BY_NAME_STATEMENT);

            pstmt.setString(1, roleName);

            ResultSet roleResultSet = dbResourceAgent.executeQuery(pstmt);

            // An unknown name is retried once in lower case; a name already in lower case returns
            // null, which ends the retry.
            if (!roleResultSet.next()) {

                LOGGER.warning(String.format("Ignoring external role named: '%s'. Could not resolve in local fine grained permissions repo.",
                    roleName));

                //The role is not defined in our database. So we don't grant these permissions.
                if (EqualityChecker.areEqual(roleName, roleName.toLowerCase())) {
                    return null;
                }

                //The role might be defined in our database if we lower case it
                //For instance ACM_UW_ADMIN will be acm_uw_admin in our backend
                LOGGER.info(String.format("Retrying lower cased version of role name: '%s'", roleName));
                // Uses Locale.US so the lower-cased name does not change with the default locale.
                return getRole(roleName.toLowerCase(Locale.US), userPrincipalOfInterest);

            }

            LOGGER.fine(String.format("Found role record for external role named %s.", roleName));
            // Passes false so the inner call leaves resources open; the finally block below closes
            // them.
            return getRole(new Id(roleResultSet.getInt(1)), userPrincipalOfInterest, false);
        }
        catch (SQLException exception) {
            ExceptionLogger.log(exception, this.getClass(), "getRole");
            throw SecurityException.createSecurityException(exception);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

    /**
     * Gets the roles.
     *
     * @param subject
     *            The subject.
     * @return The roles.
     * @throws SecurityException
     *             The security exception.
     */
    public IRoles getRoles(ISubject subject) throws SecurityException {
        LOGGER.info(String.format("Resolving roles specific to subject id = '%s', name = '%s'.", subject.getId(),
            subject.getUserInfo().getFullName()));
        // Reads only the top-level roles of the profile, without any user group prefix.
        IRoles roles = gatherRoles((IntKitSubject) subject, null, null);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(String.format("Resolved roles specific to subject id = '%s', name = '%s'. %s", subject.getId(),
                subject.getUserInfo().getFullName(), roles));
        }
        return roles;
    }

    /**
     * Gather roles.
     *
     * @param carrierSubject
     *            The carrier subject.
     * @param roleParentXPath
     *            The role parent x path.
     * @param parentId
     *            The parent id.
     * @return The roles.
     * @throws SecurityException
     *             The security exception.
     */
    private IRoles gatherRoles(IntKitSubject carrierSubject, String roleParentXPath, Id parentId)
        throws SecurityException {

        APDataCollection securityProfileXML = carrierSubject.getBackendProfileData();
        IRoles roles = modelFactory.createRoles();

        // With a parent path and id 7 the path becomes userGroups.userGroup[@id =
        // '7'].roles.role.@name; with no parent path it is roles.role.@name.
        StringBuilder xPath = new StringBuilder();
        if (!StringUtilities.isEmpty(roleParentXPath)) {
            xPath.append(roleParentXPath);
            if (parentId != null) {
                xPath.append("[@id = '");

                xPath.append(parentId.asString());

                xPath.append("']");
            }
            xPath.append('.');
        }
        xPath.append("roles.role.@name");

        APDataCollection.FieldId roleXPath = APDataCollection.FieldId.acquire(xPath.toString());

        // Visits every matching role element; names that do not resolve to a stored role are
        // skipped.
        for (int[] indices : securityProfileXML.createIndexTraversalBasis(roleXPath.getElementPathExpression())) {
            String name = securityProfileXML.getFieldValue(roleXPath, indices, null);
            IRole role = getRole(name, carrierSubject.getPrincipal());

            if (role != null) {
                roles.add(role);
            }
        }
        return roles;
    }

    /**
     * Returns the roles given the user group id and user group name.
     *
     * @param carrierSubject
     *            The carrier subject.
     * @param userGroupId
     *            The user group id.
     * @param userGroupName
     *            The user group name.
     * @return The roles.
     * @throws SecurityException
     *             The security exception.
     */
    private IRoles getRoles(IntKitSubject carrierSubject, Id userGroupId, String userGroupName)
        throws SecurityException {

        IRoles roles = gatherRoles(carrierSubject, "userGroups.userGroup", userGroupId);

        // Profile roles for the group take priority; the user group map is consulted only when the
        // profile lists none.
        if (roles.getRoles().length == 0) {

            Map<Id, UserGroupProvider.UserGroupAndRoles> userGroupRolesMap = userGroupProvider.getUserGroupMap();

            UserGroupProvider.UserGroupAndRoles uGroupAndRoles = userGroupRolesMap.get(userGroupId);

            if (uGroupAndRoles != null) {
                LOGGER.info(String.format(
                    "Resolved roles specific to user group id = '%s', "
                        + "name = '%s' to roles =[%s] from carrier user group map.", userGroupId, userGroupName,
                    uGroupAndRoles.getRoles()));
                for (String roleName : uGroupAndRoles.getRoles()) {
                    IRole role = getRole(roleName, carrierSubject.getPrincipal());
                    if (role != null) {
                        roles.add(role);
                    }
                }
            }

        }
        else {
            LOGGER.info(String.format(
                "Resolved roles specific to user group id = '%s', "
                    + "name = '%s' to roles =[%s] from roles within the security profile.", userGroupId,
                userGroupName, roles));
        }
        return roles;
    }

    /**
     * Gets the roles by user group.
     *
     * @param subject
     *            The subject.
     * @return The roles by user group.
     * @throws SecurityException
     *             The security exception.
     */
    public Map<Id, IRoles> getRolesByUserGroup(ISubject subject) throws SecurityException {
        LOGGER.info(String.format("Resolving roles via user groups specific to subject id = '%s', name = '%s'.",
            subject.getId(), subject.getUserInfo().getFullName()));

        IntKitSubject carrierSubject = (IntKitSubject) subject;
        APDataCollection securityProfileXML = carrierSubject.getBackendProfileData();

        Map<Id, IRoles> rolesByUserGroup = new HashMap<>();
        Map<Id, UserGroupProvider.UserGroupAndRoles> userGroupRolesMap = userGroupProvider.getUserGroupMap();

        for (int[] uIx : securityProfileXML.createIndexTraversalBasis("userGroups.userGroup")) {

            String idValue = securityProfileXML.getFieldValue("userGroups.userGroup.@id", uIx, null);
            String name = securityProfileXML.getFieldValue("userGroups.userGroup.@name", uIx, null);

            // Turns the external group id into an internal Id, provisioning one when the value is
            // empty or not numeric.
            Id userGroupId = IntKitSecurityProvider.acquireId(userGroupProvider.getIdProvider(), idValue, name);
            IRoles roles = getRoles(carrierSubject, userGroupId, name);

            // A group with no resolvable roles falls back to the subject's top-level roles, so
            // every group in the profile gets an entry in the map.
            if (roles.getRoles().length == 0) {
                LOGGER.warning(String.format("Could not resolve roles specific to user group id = '%s', name = '%s'.",
                    userGroupId, name));
                rolesByUserGroup.put(userGroupId, getRoles(subject));
            }
            else {
                rolesByUserGroup.put(userGroupId, roles);
            }
        }

        // Logs the user group map, not the computed result, at FINE level.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(String.format("Resolved roles specific to subject id = '%s', name = '%s'. %s", subject.getId(),
                subject.getUserInfo().getFullName(), userGroupRolesMap));
        }

        return rolesByUserGroup;
    }
}
