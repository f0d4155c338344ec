// Stand-in for the host platform's com.quatator.connector.model.CustomConnector: a configured custom connector and its parameters.
package com.quatator.connector.model;

import org.jdom2.Element;

/** A custom connector as configured: its class name and the custom-parameters element. */
public class CustomConnector {

    private final String className;
    private final Element customParameters;

    public CustomConnector(String className, Element customParameters) {
        this.className = className;
        this.customParameters = customParameters;
    }

    public String getClassName() {
        return className;
    }

    /** The configured parameters element (never null: an empty element when none were given). */
    public Element getCustomParameters() {
        return customParameters != null ? customParameters : new Element("customParameters");
    }
}
