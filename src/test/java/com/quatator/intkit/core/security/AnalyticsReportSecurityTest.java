/*
 * Sends requests for both analytics report paths through the security filter alone, with no
 * servlet behind it. One user must be refused with 403 and a message naming accessAnalyticsReport,
 * while another user passes. The get helper fixes WORKITEMID to 1 and uses an empty session, so
 * only the uid differs between the calls.
 */
package com.quatator.intkit.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.intkit.TestStart;
import com.quatator.intkit.WebCall;
import com.quatator.intkit.core.security.filter.IntKitSecurityFilter;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** N5: the two analytics report servlets behind the login filter need the permission accessAnalyticsReport. */
public class AnalyticsReportSecurityTest {

    @BeforeClass
    public static void start() {
        TestStart.start();
    }

    private static WebCall get(String uri, String uid) throws Exception {
        WebCall call = new WebCall(uri, null, null, Map.of("WORKITEMID", "1"));
        call.uid = uid;
        call.session = new HashMap<>();
        return call.run(new IntKitSecurityFilter(), null, null);
    }

    @Test
    public void onlyUsersWithAccessAnalyticsReportGetTheReports() throws Exception {
        for (String uri : new String[] {"/AnalyticsReportsServlet", "/AnalyticsServlet"}) {
            WebCall refused = get(uri, "agent1");
            assertFalse(uri, refused.passed);
            assertEquals(403, refused.status);
            assertTrue(refused.text(), refused.text().contains("accessAnalyticsReport"));
            // The second user passes on the same path, so the refusal comes from the user's
            // permission and not from the path.
            assertTrue(uri, get(uri, "uw1").passed);
        }
    }
}
