package com.quatator.intkit.job;

import com.quatator.connector.impl.ConnectorManager;
import com.quatator.database.DatabaseAgent;
import com.quatator.host.WorkItemHost;
import com.quatator.intkit.TestStart;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the work item hooks as HostExample does (WorkItemHost) on the samples in src/test/resources/workitems and
 * reads what they printed and stored.
 */
public final class WorkItemsTestSupport {

    public static final String DIR = "src/test/resources/workitems/";

    private WorkItemsTestSupport() {
    }

    public interface Call {
        void run() throws Exception;
    }

    /** @return what the call printed */
    public static String printed(Call call) throws Exception {
        // Started before System.out is swapped, so anything the start prints goes to the real
        // output and is not part of the returned text.
        TestStart.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // The same charset is used to decode the captured bytes below. Autoflush makes sure every
        // println reaches the buffer.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            call.run();
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        // Echoes the captured text so it still shows in the test log. If the call throws, nothing
        // is echoed and the exception propagates.
        old.print(text);
        return text;
    }

    /** HostExample connector on a sample work item (or a stored id) with the named sample parameters. */
    public static String connector(ConnectorManager connector, String workItem, String... more) throws Exception {
        String[] args = new String[more.length + 1];
        // An all-digit argument is a stored work item id and is passed unchanged ("1234" stays
        // "1234"). Any other argument is a file name under DIR.
        args[0] = workItem.matches("\\d+") ? workItem : DIR + workItem;
        for (int i = 0; i < more.length; i++) {
            // Only parameters ending in ".xml" are treated as sample files and get the DIR prefix.
            // Other values are passed unchanged.
            args[i + 1] = more[i].endsWith(".xml") ? DIR + more[i] : more[i];
        }
        return printed(() -> WorkItemHost.connector(connector, args));
    }

    /** HostExample command on a stored work item. */
    public static String command(Object command, String workItemId) throws Exception {
        return printed(() -> WorkItemHost.command(command, new String[] {workItemId}));
    }

    /** @return the first group of the pattern in the text, or null */
    public static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // The regex needs at least one group. If it has none and a match is found, group(1) throws
        // IndexOutOfBoundsException.
        return matcher.find() ? matcher.group(1) : null;
    }

    /** @return the first column of the first row of the query, or null */
    public static String query(String sql) throws Exception {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                ResultSet rs = connection.createStatement().executeQuery(sql)) {
            // Only the first row is read, and any further rows are ignored. A query with no rows
            // gives null.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static void update(String sql) throws Exception {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection()) {
            connection.createStatement().executeUpdate(sql);
        }
    }
}
