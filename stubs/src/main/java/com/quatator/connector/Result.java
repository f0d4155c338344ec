// Stand-in for the host platform's com.quatator.connector.Result: one message a connector left in its MessageMap.
package com.quatator.connector;

/** One connector message: type (error, warning, info), source and text. */
public class Result {

    private final String type;
    private final String source;
    private final String text;

    public Result(String type, String source, String text) {
        this.type = type;
        this.source = source;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return type + (source != null ? " [" + source + "]" : "") + ": " + text;
    }
}
