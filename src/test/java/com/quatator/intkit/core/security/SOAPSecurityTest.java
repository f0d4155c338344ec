/*
 * Sends SOAP 1.2 envelopes through SOAPSecurityFilter, with SOAPSecurityProfileManager named as
 * the profile manager, into SOAPEndpointServlet, and checks who the filter lets through. Each test
 * builds an authentication header with user or with inline batch XML, wraps it with envelope,
 * posts it with post, then reads the WebCall's passed flag, profile, status and reply text. The
 * body only ever holds a ping operation, so on the synchronization URL even a caller who is let
 * through gets a 400 fault; passed, not the status, shows the filter's decision. TestStart.start
 * must run once before any post.
 */
package com.quatator.intkit.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.intkit.TestStart;
import com.quatator.intkit.WebCall;
import com.quatator.intkit.core.security.batch.BatchUser;
import com.quatator.intkit.core.security.batch.BatchUserManager;
import com.quatator.intkit.core.security.soap.SOAPSecurityFilter;
import com.quatator.intkit.core.security.soap.SOAPSecurityProfileManager;
import com.quatator.id.Id;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.ws.soap.SOAPEndpointServlet;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C4-C5: SOAP requests through SOAPSecurityFilter to the endpoint: user and password, batch user, the permission the
 * synchronization URLs need.
 */
public class SOAPSecurityTest {

    /**
     * Path the tests treat as a synchronization URL: agent1 is refused here for lacking
     * canExecuteSynchronizationServices, while /ws/Ping takes agent1's valid login.
     */
    private static final String SYNC_URL = "/ws/AccountSynchronizationService";

    @BeforeClass
    public static void start() {
        TestStart.start();
    }

    /**
     * Places the header text between env:Header tags without escaping, so callers must pass
     * well-formed XML; the namespace prefix ns is declared on the envelope for the header elements
     * too.
     */
    static String envelope(String header) {
        return "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'"
                + " xmlns:ns='http://www.quatator.com/application/integration/v100/'><env:Header>" + header
                + "</env:Header><env:Body><ns:ping/></env:Body></env:Envelope>";
    }

    private static WebCall post(String uri, String header) throws Exception {
        // Every post uses the SOAP 1.2 content type and no request parameters, and hands WebCall
        // the filter, the profile manager's class name and the endpoint servlet.
        return new WebCall(uri, "application/soap+xml; charset=utf-8", envelope(header), Map.of())
                .run(new SOAPSecurityFilter(), SOAPSecurityProfileManager.class.getName(), new SOAPEndpointServlet());
    }

    private static String user(String name, String password) {
        // The name and password are concatenated unescaped, so values holding XML special
        // characters would change the header's structure.
        return "<ns:authentication><ns:username>" + name + "</ns:username><ns:password>" + password
                + "</ns:password></ns:authentication>";
    }

    @Test
    public void userWithPermissionIsLetThroughAndUnknownOperationGetsFault() throws Exception {
        // sync1 holds the synchronization permission, so the filter passes the call on and the
        // endpoint then faults only because nothing handles ping.
        WebCall call = post(SYNC_URL, user("sync1", "sync1pw"));
        assertTrue(call.passed);
        // The profile the filter built is read back to show it belongs to the login that was sent.
        assertEquals("sync1", ((ISecurityProfile) call.profile).getSubject().getLoginId());
        assertEquals(400, call.status);
        assertTrue(call.text(), call.text().contains("No SOAP processor is set for operation 'ping'"));
    }

    @Test
    public void wrongPasswordGetsFault() throws Exception {
        // A bad password is refused with a 400 fault even on /ws/Ping.
        WebCall call = post("/ws/Ping", user("agent1", "wrong"));
        assertFalse(call.passed);
        assertEquals(400, call.status);
        assertTrue(call.text(), call.text().contains("The user name or password is not valid."));
    }

    @Test
    public void userWithoutSynchronizationPermissionIsRefusedSynchronizationUrls() throws Exception {
        // agent1 first passes on /ws/Ping, which shows that the refusal below comes from the
        // missing permission and not from the login itself.
        assertTrue(post("/ws/Ping", user("agent1", "agent1pw")).passed);
        WebCall call = post(SYNC_URL, user("agent1", "agent1pw"));
        assertFalse(call.passed);
        assertTrue(call.text(), call.text().contains("lacks the permission canExecuteSynchronizationServices"));
    }

    @Test
    public void tokenForPasswordWithoutApTokenSettingLetsNoOneIn() throws Exception {
        // Turns on token use for the password field; the test expects sync1's login to fail with
        // the invalid-credentials fault while the property is set.
        System.setProperty("security.use_token_for_password", "true");
        try {
            WebCall call = post(SYNC_URL, user("sync1", "ap-token-placeholder"));
            assertFalse(call.passed);
            assertTrue(call.text(), call.text().contains("The user name or password is not valid."));
        } finally {
            // The system property is shared by the whole process, so it is cleared in finally,
            // letting later tests check passwords with the property unset.
            System.clearProperty("security.use_token_for_password");
        }
    }

    @Test
    public void batchUserFromTheDefaultFileIsLetThrough() throws Exception {
        // Batch user with id 10, the synchronization permission and the group BetaBrokers, which
        // the test later expects to be the primary group of the profile.
        BatchUser batchUser = new BatchUser(new Id(10), "batch", "batchpw");
        batchUser.addPermission("canExecuteSynchronizationServices");
        batchUser.addUserGroup("BetaBrokers");
        // Resolves batchuser/batchuser.usr against the root of the test classpath, the file this
        // test expects the filter to read batch users from.
        File file = new File(SOAPSecurityTest.class.getResource("/").toURI().resolve("batchuser/batchuser.usr"));
        BatchUserManager.get().writeUser(batchUser, file, CredentialsAgent.get());
        try {
            // The isbatch element asks for a batch-user login with the same username and password
            // elements as an ordinary login.
            String batch = "<ns:authentication><ns:username>batch</ns:username><ns:password>batchpw</ns:password>"
                    + "<ns:isbatch>true</ns:isbatch></ns:authentication>";
            WebCall call = post(SYNC_URL, batch);
            assertTrue(call.text(), call.passed);
            ISecurityProfile profile = (ISecurityProfile) call.profile;
            assertEquals(new Id(10), profile.getSubject().getId());
            assertEquals("BetaBrokers", profile.getUserGroups().getPrimaryUserGroup(profile.getSubject().getPrincipal()).getName());
            // Replacing 'batchpw<' changes only the password element and leaves the username
            // 'batch' as it is, so the refusal comes from the wrong password.
            assertFalse(post(SYNC_URL, batch.replace("batchpw<", "other<")).passed);
        } finally {
            // Removed so that later tests do not find this batch user on the classpath.
            file.delete();
        }
    }
}
