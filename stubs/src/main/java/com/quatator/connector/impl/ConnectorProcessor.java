// Stand-in for the host platform's connector processor: runs a chain of connectors and keeps each one's MessageMap.
package com.quatator.connector.impl;

import com.quatator.connector.MessageMap;

import java.util.LinkedHashMap;
import java.util.Map;

/** The message maps of the connectors run so far in a chain, keyed by connector name. */
public class ConnectorProcessor {

    private final Map<String, MessageMap> mapOfMessageMaps = new LinkedHashMap<>();

    public Map<String, MessageMap> getMapOfMessageMaps() {
        return mapOfMessageMaps;
    }
}
