// Stand-in for the host platform's com.quatator.security.model.factory.SecurityModelFactory: creates the security model objects.
package com.quatator.security.model.factory;

import com.quatator.id.Id;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.model.impl.Permission;
import com.quatator.security.model.impl.Role;
import com.quatator.security.model.impl.RoleGroup;
import com.quatator.security.model.impl.Roles;
import com.quatator.security.model.impl.Subject;
import com.quatator.security.model.impl.UserGroup;
import com.quatator.security.model.impl.UserGroups;
import com.quatator.security.model.impl.UserInfo;
import com.quatator.security.model.impl.UserPrincipal;
import com.quatator.utils.AppProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the security model. The classes of subjects, user infos, user groups and user group sets are named by
 * the settings {@code security.model.subject_class}, {@code security.model.user_info_class},
 * {@code security.model.user_group_class} and {@code security.model.user_groups_class} (subclasses of the
 * platform's impl classes with a no-argument constructor).
 */
public class SecurityModelFactory {

    private static final SecurityModelFactory INSTANCE = new SecurityModelFactory();

    /** The credential key of the encrypted password. */
    private static final String ENCRYPTED_PASSWORD = "epassword";

    public static SecurityModelFactory get() {
        return INSTANCE;
    }

    private static <T> T instantiate(String setting, Class<T> base) {
        String className = AppProperties.getAppProperties().getStringProperty(setting, base.getName());
        try {
            return base.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className + " (setting " + setting + ")", e);
        }
    }

    public IUserPrincipal createUserPrincipal(Id id, String loginId) {
        return new UserPrincipal(id, loginId);
    }

    public ISubject createSubject(IUserPrincipal principal) {
        Subject subject = instantiate("security.model.subject_class", Subject.class);
        subject.setPrincipal(principal);
        return subject;
    }

    /**
     * A subject not yet authenticated, whose credential {@code epassword} is the password encrypted by
     * {@link CredentialsAgent#get()} with the login id as salt (none without a password).
     */
    public ISubject createSubject(String loginId, String password) throws SecurityException {
        ISubject subject = createSubject(createUserPrincipal(null, loginId));
        Map<Object, Object> credentials = new HashMap<Object, Object>();
        if (password != null) {
            credentials.put(ENCRYPTED_PASSWORD, CredentialsAgent.get().encrypt(password, loginId));
        }
        subject.setCredentials(credentials);
        return subject;
    }

    public IUserInfo createUserInfo() {
        return instantiate("security.model.user_info_class", UserInfo.class);
    }

    public IUserGroups createUserGroups() {
        return instantiate("security.model.user_groups_class", UserGroups.class);
    }

    public IUserGroup createUserGroup(Id id) {
        UserGroup group = instantiate("security.model.user_group_class", UserGroup.class);
        group.setId(id);
        return group;
    }

    public IRoles createRoles() {
        return new Roles();
    }

    /** A role named as the role group. */
    public IRole createRole(Id id, IRoleGroup roleGroup) {
        return new Role(id, roleGroup instanceof RoleGroup ? ((RoleGroup) roleGroup).getName() : String.valueOf(id));
    }

    /** A role of one user, named by the user's login id. */
    public IRole createRole(Id id, IUserPrincipal principal) {
        return new Role(id, principal.getLoginId());
    }

    public IRoleGroup createRoleGroup(Id id, String name, String description) {
        return new RoleGroup(id, name, description);
    }

    public IPermission createPermission(Id id, String name) {
        return new Permission(id, name);
    }
}
