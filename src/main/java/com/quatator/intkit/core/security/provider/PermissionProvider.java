/*
 * Loads every permission row once, when the class is initialised, into a static in-memory cache,
 * then answers lookups by id or name from memory, while role-to-permission links are read from the
 * database on each request. The cache keeps a set, an id map and a name map, and guards all three
 * with one read/write lock so concurrent readers don't block each other. `getPermissionsForRole`
 * joins the two: it reads permission ids for a role from the database and resolves each through
 * the cache.
 */
package com.quatator.intkit.core.security.provider;

import com.quatator.database.provider.BaseSecurityDBProvider;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class PermissionProvider extends BaseSecurityDBProvider {
    private static final String PERMISSION_TABLE_NAME = "permission";
    private static final String KEY_COLUMN_NAME = "permission_id";

    /**
     * Columns read after the key column; this order fixes result-set indexes 2 to 5 used in
     * `loadPermissions`.
     */
    private static final String[] PERMISSION_COLUMN_NAME_LIST = {"permission_name", "permission_description",
            "last_update_by", "last_update"};

    /**
     * Static fields initialise in textual order, so this statement must stay above
     * `PERMISSION_CACHE`, whose constructor runs the query during class initialisation.
     */
    private static final String SELECT_PERMISSIONS_STATEMENT = databaseAgent.normalizeSQLStatement(buildSelectStatement(
            PERMISSION_TABLE_NAME, null, combineColumnNames(KEY_COLUMN_NAME, PERMISSION_COLUMN_NAME_LIST)));

    private static final String ROLE_PERMISSION_TABLE_NAME = "rolepermission";
    private static final String ROLE_PERMISSION_KEY_COLUMN_NAME = "role_id";
    private static final String[] ROLE_PERMISSION_COLUMN_NAME_LIST = {"permission_id"};
    private static final String SELECT_ROLE_PERMISSIONS_STATEMENT = databaseAgent
        .normalizeSQLStatement(buildSelectStatement(ROLE_PERMISSION_TABLE_NAME, ROLE_PERMISSION_KEY_COLUMN_NAME,
            ROLE_PERMISSION_COLUMN_NAME_LIST));

    /**
     * Registers with the shutdown officer and fills itself from the permission table in its
     * constructor, so the cache is complete before any lookup.
     */
    private static final class PermissionCache extends BaseSecurityDBProvider implements IResourceDestroyer {

        private final Set<IPermission> permissions = new HashSet<>();
        private final Map<Id, IPermission> permissionsById = new HashMap<>();
        private final Map<String, IPermission> permissionsByName = new HashMap<>();
        private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

        public PermissionCache() {
            ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
            loadPermissions();
        }

        private void loadPermissions() {
            try {

                getConnection(false);
                PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_PERMISSIONS_STATEMENT);
                ResultSet rs = dbResourceAgent.executeQuery(pstmt);

                // Index 1 is the key column, then the permission columns in list order: 2 is the
                // name and 3 is the description.
                while (rs.next()) {
                    Id permissionId = new Id(rs.getInt(1));
                    String name = rs.getString(2);
                    String description = rs.getString(3);
                    IPermission permission = modelFactory.createPermission(permissionId, name);
                    permission.setDescription(description);
                    // Indexes 5 and 4 are the `last_update` and `last_update_by` positions in the
                    // selected column order.
                    transferUpdateInfo(rs, 5, 4, permission);
                    addPermission(permission);
                }
            }
            catch (Exception exception) {
                ExceptionLogger.log(exception, PermissionProvider.class, "loadPermission");
                // Because this runs inside a static initialiser, the exception surfaces as an
                // `ExceptionInInitializerError`, and the class can't be used afterwards.
                throw new IllegalStateException(exception);
            }
            finally {
                // Runs on success and on failure, so the connection used for the bulk load is
                // released either way.
                dbResourceAgent.closeDatabaseResources(this);
            }

        }

        /**
         * Keeps the three views in step under the write lock; a later permission with the same id
         * or name replaces the earlier map entry.
         */
        public void addPermission(IPermission permission) {
            try {
                readWriteLock.writeLock().lock();
                permissions.add(permission);
                permissionsById.put(permission.getId(), permission);
                permissionsByName.put(permission.getName(), permission);
            }
            finally {
                readWriteLock.writeLock().unlock();
            }
        }

        public Set<IPermission> getPermissions() {
            try {
                readWriteLock.readLock().lock();
                // Returns a copy, so callers can iterate or modify the result without holding the
                // lock or changing the cache.
                return new HashSet<IPermission>(permissions);
            }
            finally {
                readWriteLock.readLock().unlock();
            }
        }

        public IPermission getPermissionById(Id id) {
            try {
                readWriteLock.readLock().lock();
                return permissionsById.get(id);
            }
            finally {
                readWriteLock.readLock().unlock();
            }
        }

        public IPermission getPermissionByName(String name) {
            try {
                readWriteLock.readLock().lock();
                return permissionsByName.get(name);
            }
            finally {
                readWriteLock.readLock().unlock();
            }
        }

        @Override
        public void release() throws APException {
            permissions.clear();
            permissionsById.clear();
            permissionsByName.clear();
        }
    }

    private static final PermissionCache PERMISSION_CACHE = new PermissionCache();

    public PermissionProvider() {
        super(null);
    }

    public static Set<IPermission> getPermissions() {
        return PERMISSION_CACHE.getPermissions();
    }

    /**
     * In `RoleProvider.getRole` this runs on the caller's database resource agent, handed over
     * just before the call. The finally block closes resources even when the query or the
     * integrity check fails.
     */
    public Set<IPermission> getPermissionsForRole(Id roleId) throws SecurityException {
        try {
            try {
                getConnection(false);

                PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ROLE_PERMISSIONS_STATEMENT);
                pstmt.setInt(1, roleId.intValue());

                ResultSet rs = dbResourceAgent.executeQuery(pstmt);

                Set<IPermission> permissionsWithinRole = new HashSet<>();
                while (rs.next()) {
                    // Column 1 is the `role_id` key; column 2 is the `permission_id` listed after
                    // it.
                    Id permissionId = new Id(rs.getInt(2));
                    IPermission permission = getPermission(permissionId);

                    // A permission id linked to the role but absent from the cache is a
                    // data-consistency error, thrown unchecked rather than as a
                    // `SecurityException`.
                    if (permission == null) {
                        throw new IllegalStateException(
                            "Referential integrity issue between rolepermission and permission table. Permission id of "
                                + permissionId
                                + " contained in rolepermission table but not available on permission table.");
                    }
                    permissionsWithinRole.add(permission);
                }
                return permissionsWithinRole;
            }
            catch (SQLException exception) {
                ExceptionLogger.log(exception, this.getClass(), "getPermissionsForRole");
                throw SecurityException.createSecurityException(exception);
            }
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

    /**
     * Returns null when no cached permission has this id.
     */
    public static IPermission getPermission(Id id) {
        return PERMISSION_CACHE.getPermissionById(id);
    }

    public static IPermission getPermission(String name) {
        return PERMISSION_CACHE.getPermissionByName(name);
    }
}
