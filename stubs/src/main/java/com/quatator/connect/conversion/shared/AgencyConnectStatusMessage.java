// Stand-in for the host platform's com.quatator.connect.conversion.shared.AgencyConnectStatusMessage: one status message of an upload.
package com.quatator.connect.conversion.shared;

/**
 * One status message of an upload conversion: its text, its type (1 data alteration, 4 system),
 * its severity (1 user note, 2 system note, 4 error) and the step that wrote it.
 */
public class AgencyConnectStatusMessage {

    private String text;

    private final int type;

    private final int severity;

    private final String step;

    public AgencyConnectStatusMessage(String text, int type, int severity, String step) {
        this.text = text;
        this.type = type;
        this.severity = severity;
        this.step = step;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public int getSeverity() {
        return severity;
    }

    public String getStep() {
        return step;
    }
}
