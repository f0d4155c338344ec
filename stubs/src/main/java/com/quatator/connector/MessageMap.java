// Stand-in for the host platform's com.quatator.connector.MessageMap: the messages one connector run leaves for the page.
package com.quatator.connector;

import java.util.ArrayList;
import java.util.List;

/** Messages of a connector, in the order they were added. */
public class MessageMap {

    private final List<Result> results = new ArrayList<>();

    /** Adds a message of the given type (error, warning, info); the id is not kept by the stand-in. */
    public void addMessage(String type, String source, String id, String text) {
        results.add(new Result(type, source, text));
    }

    /** Adds a message; the last argument (message details) is not kept by the stand-in. */
    public void addMessage(String type, String source, String id, String text, Object details) {
        addMessage(type, source, id, text);
    }

    /** The messages of one type, in order; an empty list if none. */
    public List<Result> getResultsByType(String type) {
        List<Result> list = new ArrayList<>();
        for (Result result : results) {
            if (result.getType() != null && result.getType().equals(type)) {
                list.add(result);
            }
        }
        return list;
    }

    /** All messages, in order. */
    public List<Result> getResults() {
        return results;
    }
}
