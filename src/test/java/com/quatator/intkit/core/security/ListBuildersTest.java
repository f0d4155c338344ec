/*
 * Builds three option lists through HostLists for the user named in the host_user property and
 * compares their display texts in order. The texts helper copies each entry's display text into a
 * list, so toString gives the bracketed, comma-separated form the assertions spell out. host_user
 * is cleared in finally so later tests do not run as that user.
 */
package com.quatator.intkit.core.security;

import static org.junit.Assert.assertEquals;

import com.quatator.host.HostLists;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.TestStart;
import com.quatator.intkit.core.security.listbuilder.LOBListBuilder;
import com.quatator.intkit.core.security.listbuilder.ProducerListBuilder;
import com.quatator.intkit.core.security.listbuilder.UserGroupListBuilder;
import com.quatator.utils.AppProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * C9: the three list builders for the logged-in user agent1, through HostExample's list hook.
 */
public class ListBuildersTest {

    private static List<String> texts(OptionList list) {
        List<String> texts = new ArrayList<>();
        for (OptionEntry entry : list) {
            texts.add(entry.getDisplayText());
        }
        return texts;
    }

    @Test
    public void listsOfTheUsersPrimaryGroupAreSorted() throws Exception {
        TestStart.start();
        AppProperties.getAppProperties().setProperty("host_user", "agent1");
        try {
            // All three builders read the same configuration file, and each expected list is in
            // alphabetical order.
            String[] config = {"src/test/resources/security/list-config.xml"};
            assertEquals("[Commercial Auto, Commercial General Liability, Workers Compensation]",
                    texts(HostLists.list(new LOBListBuilder(), config)).toString());
            assertEquals("[AcmeEast, AcmeEastDesk]", texts(HostLists.list(new UserGroupListBuilder(), config)).toString());
            assertEquals("[Ann Marie Lee, Eve Newpass, Zed Young]",
                    texts(HostLists.list(new ProducerListBuilder(), config)).toString());
        } finally {
            AppProperties.getAppProperties().setProperty("host_user", null);
        }
    }
}
