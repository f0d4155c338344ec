// Stand-in for the host platform's com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection: the status messages of an upload.
package com.quatator.connect.conversion.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * The status messages of an upload conversion, in the order they were added.
 */
public class AgencyConnectStatusMessageCollection {

    /** Type of a message written by the system. */
    private static final int SYSTEM = 4;

    /** Severity of an error. */
    public static final int ERROR = 4;

    private final List<AgencyConnectStatusMessage> messages = new ArrayList<AgencyConnectStatusMessage>();

    /**
     * @param type the type to select, -1 for any
     * @param severity the severity to select, -1 for any
     * @return the messages of that type and severity
     */
    public List<AgencyConnectStatusMessage> getMessages(int type, int severity) {
        List<AgencyConnectStatusMessage> selected = new ArrayList<AgencyConnectStatusMessage>();
        for (AgencyConnectStatusMessage message : messages) {
            if ((type == -1 || message.getType() == type) && (severity == -1 || message.getSeverity() == severity)) {
                selected.add(message);
            }
        }
        return selected;
    }

    /** @return all messages (the list itself) */
    public List<AgencyConnectStatusMessage> getMsgCollection() {
        return messages;
    }

    /** Adds a system error written by the given step. */
    public void addSystemError(String text, String step) {
        add(text, SYSTEM, ERROR, step);
    }

    public void add(String text, int type, int severity, String step) {
        messages.add(new AgencyConnectStatusMessage(text, type, severity, step));
    }
}
