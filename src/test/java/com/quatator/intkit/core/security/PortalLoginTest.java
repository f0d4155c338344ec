/*
 * Runs requests through IntKitSecurityFilter with a login cookie uid. It checks the profile built
 * for a directory user, the refusal of locked and expired accounts, and the forwards to password
 * change or to the login page with a return-to URL. The login helper sends /portal/home with a
 * password parameter, the given uid and, if asked, an empty session; the result is read from the
 * WebCall fields passed, status, forwardedTo, headers and attributes. Later tests work on the
 * profile and provider directly: cloning a group, the internal-user group, id acquisition, and
 * switching the primary group by work item.
 */
package com.quatator.intkit.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.id.Id;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.WebCall;
import com.quatator.intkit.core.security.filter.IntKitSecurityFilter;
import com.quatator.intkit.core.security.id.IdProvider;
import com.quatator.intkit.core.security.model.IntKitLicensingInfo;
import com.quatator.intkit.core.security.model.IntKitSubject;
import com.quatator.intkit.core.security.model.IntKitUserGroup;
import com.quatator.intkit.core.security.profile.IntKitSecurityProfile;
import com.quatator.intkit.core.security.provider.IntKitSecurityProvider;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.service.security.User;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.model.IWorkItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C1-C3 and C8: a request with the UID cookie through IntKitSecurityFilter; refusals, password change, return-to;
 * the per-request switch of the primary user group; the service user of a profile.
 */
public class PortalLoginTest {

    @BeforeClass
    public static void start() {
        TestStart.start();
    }

    private static WebCall login(String uid, boolean session) throws Exception {
        WebCall call = new WebCall("/portal/home", null, null, Map.of("PASSWORD", "agent1pw"));
        call.uid = uid;
        // With session false the request has no session; the tests that expect a forward pass
        // true.
        call.session = session ? new HashMap<>() : null;
        return call.run(new IntKitSecurityFilter(), null, null);
    }

    @Test
    public void userOfTheDirectoryGetsProfileWithGroupsRolesAndPermissions() throws Exception {
        // agent1 passes. Its profile holds the login id, full name, primary group and group ids 11
        // and 12, and its first role is agent with canEditWorkItem as its only permission.
        WebCall call = login("agent1", false);
        assertTrue(call.passed);
        IntKitSecurityProfile profile = (IntKitSecurityProfile) call.profile;
        assertEquals("agent1", profile.getSubject().getLoginId());
        assertEquals("Ann Marie Lee", profile.getSubject().getUserInfo().getFullName());
        assertEquals("AcmeEast", profile.getUserGroups().getPrimaryUserGroup(profile.getSubject().getPrincipal()).getName());
        assertTrue(profile.getUserGroups().getUserGroupIds(null).containsAll(java.util.Arrays.asList(new Id(11), new Id(12))));
        IRole role = profile.getRoles().getRoles()[0];
        assertEquals("agent", role.getName());
        assertEquals("[canEditWorkItem]", role.getPermissions().toString());
        // C8: the service user carries the login id and the password given at login
        User user = UserFactory.create(profile);
        assertEquals("agent1", user.getUserId());
    }

    @Test
    public void lockedAndExpiredAccountsAreRefused() throws Exception {
        WebCall locked = login("locked1", false);
        assertFalse(locked.passed);
        // Only the locked case checks the 403 status; each refusal carries its own message in the
        // body.
        assertEquals(403, locked.status);
        assertTrue(locked.text().contains("Your account is locked."));
        WebCall expired = login("expired1", false);
        assertFalse(expired.passed);
        assertTrue(expired.text().contains("Your account has expired."));
    }

    @Test
    public void expiredPasswordIsSentToChangeIt() throws Exception {
        WebCall call = login("pwexpired1", true);
        assertFalse(call.passed);
        // With a session, an expired password forwards to the change page instead of passing.
        assertEquals("/changePassword.jsp", call.forwardedTo);
    }

    @Test
    public void withoutLoginCookieTheLoginPageGetsTheReturnToUrl() throws Exception {
        // With no uid, the filter forwards to the login page, sets the AJAX error header, and
        // stores the full requested URL as the return-to attribute.
        WebCall call = login(null, true);
        assertFalse(call.passed);
        assertEquals("/login.jsp", call.forwardedTo);
        assertEquals("Your session has expired: please log in again.", call.headers.get("AJAX_ERROR_HEADER"));
        assertEquals("http://localhost/portal/home", call.attributes.get("RETURN_TO_PAGE"));
        WebCall withQuery = new WebCall("/portal/quote", null, null, Map.of());
        // The query string is appended to the return-to URL after '?'.
        withQuery.query = "id=7&lob=WORK";
        withQuery.session = new HashMap<>();
        withQuery.run(new IntKitSecurityFilter(), null, null);
        assertEquals("http://localhost/portal/quote?id=7&lob=WORK", withQuery.attributes.get("RETURN_TO_PAGE"));
        // An unknown uid is forwarded to the login page just like a missing one.
        assertEquals("/login.jsp", login("nosuchuser", true).forwardedTo);
    }

    @Test
    public void copyOfAUsersGroupKeepsTheUserAndItsOwnLicensing() throws Exception {
        IntKitSecurityProfile profile = (IntKitSecurityProfile) login("agent1", false).profile;
        IntKitUserGroup group = (IntKitUserGroup) profile.getUserGroups().getPrimaryUserGroup(null);
        // The clone still lists the user as a member. Setting one licence on the copy adds to its
        // list: if the group has 2 licences, the copy ends with 3 and the group keeps 2.
        IntKitUserGroup copy = (IntKitUserGroup) group.clone();
        List<Object> members = new ArrayList<>();
        copy.members().forEach(members::add);
        assertTrue(members.toString(), members.contains(profile.getSubject().getPrincipal()));
        int licences = group.getLicensingInfo().size();
        copy.setLicensingInfo(Arrays.asList(new IntKitLicensingInfo(null, "NY", "WORK")));
        assertEquals(licences + 1, copy.getLicensingInfo().size());
        assertEquals(licences, group.getLicensingInfo().size());
    }

    @Test
    public void internalUserGetsTheInternalUserGroup() throws Exception {
        IntKitSecurityProvider provider = (IntKitSecurityProvider) SecurityProfileManager.get().getSecurityProvider();
        IntKitSubject subject = (IntKitSubject) provider.getSubject("agent1");
        // Marking the subject internal makes the provider return only group id -2000; the flag is
        // reset in finally.
        subject.setInternalUser(true);
        try {
            assertEquals(Collections.singleton(new Id(-2000)), provider.getUserGroups(subject.getId()).getUserGroupIds(null));
        } finally {
            subject.setInternalUser(false);
        }
    }

    @Test
    public void directoryIdThatIsNoNumberGetsANewIdNotThePreviousOne() throws Exception {
        IdProvider ids = new IdProvider("usergroup", IdProvider.IdType.Integer, null);
        Id numeric = IntKitSecurityProvider.acquireId(ids, "12", "AcmeEast");
        // A numeric directory id and a non-numeric one must yield different ids, so the
        // non-numeric group does not reuse the id acquired just before.
        assertNotEquals(numeric, IntKitSecurityProvider.acquireId(ids, "EXT-7", "External group"));
    }

    @Test
    public void primaryUserGroupFollowsTheWorkItem() throws Exception {
        // Group-specific roles are switched on only for this test and reset in finally.
        AppProperties.getAppProperties().setProperty("security.roles_are_specific_by_usergroup_flag", "true");
        try {
            ISecurityProfileManager manager = SecurityProfileManager.get();
            IntKitSecurityProfile profile = (IntKitSecurityProfile) manager.buildProfile(
                    manager.getSecurityProvider().getSubject("agent1"));
            // The proxy work item answers getOwnerGroupId with 11 and null for every other method,
            // so switching to it makes group 11 primary.
            IWorkItem workItem = WebCall.proxy(IWorkItem.class, (name, args) -> "getOwnerGroupId".equals(name) ? new Id(11) : null);
            javax.servlet.http.HttpServletRequest http = new WebCall("/", null, null, null).request();
            profile.switchPrimaryUserGroup(workItem, http);
            assertEquals("AcmeWest", profile.getUserGroups().getPrimaryUserGroup(null).getName());
            // After one switch the count read with increment 0 is 1. Calling customTearDown from
            // an anonymous subclass's initializer then brings it back to 0.
            assertEquals(1, profile.incrementPrimaryUserGroupContextSwitchCount(0, http));
            new IntKitSecurityFilter() { {
                customTearDown(http, null, profile);
            } };
            assertEquals(0, profile.incrementPrimaryUserGroupContextSwitchCount(0, http));
            // Switching with no work item returns the primary group to the user's own group.
            profile.switchPrimaryUserGroup(null, http);
            assertEquals("AcmeEast", profile.getUserGroups().getPrimaryUserGroup(null).getName());
        } finally {
            AppProperties.getAppProperties().setProperty("security.roles_are_specific_by_usergroup_flag", "false");
        }
    }
}
