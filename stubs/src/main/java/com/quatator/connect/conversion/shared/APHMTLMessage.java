// Stand-in for the host platform's com.quatator.connect.conversion.shared.APHMTLMessage: a name and value shown on the upload's HTML reply.
package com.quatator.connect.conversion.shared;

/**
 * One named value of the HTML content of an upload reply.
 */
public class APHMTLMessage {

    private final String name;

    private final String value;

    public APHMTLMessage(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
