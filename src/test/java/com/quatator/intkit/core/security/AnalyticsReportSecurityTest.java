package com.quatator.intkit.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.intkit.TestStart;
import com.quatator.intkit.core.security.filter.IntKitSecurityFilter;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/** N5: the two analytics report servlets behind the login filter need the permission accessAnalyticsReport. */
public class AnalyticsReportSecurityTest {

    @BeforeClass
    public static void start() {
        TestStart.start();
    }

    @Test
    public void onlyUsersWithAccessAnalyticsReportGetTheReports() throws Exception {
        for (String uri : new String[] {"/AnalyticsReportsServlet", "/AnalyticsServlet"}) {
            FilterCall refused = FilterCall.run(new IntKitSecurityFilter(), null, uri, "agent1",
                    Collections.singletonMap("WORKITEMID", "1"), null, true, null);
            assertFalse(uri, refused.passed);
            assertEquals(403, refused.status);
            assertTrue(refused.text(), refused.text().contains("accessAnalyticsReport"));
            assertTrue(uri, FilterCall.run(new IntKitSecurityFilter(), null, uri, "uw1",
                    Collections.singletonMap("WORKITEMID", "1"), null, true, null).passed);
        }
    }
}
