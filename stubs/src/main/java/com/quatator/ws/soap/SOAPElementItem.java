// Stand-in for the host platform's com.quatator.ws.soap.SOAPElementItem: an element (with optional text) to add to a SOAP message.
package com.quatator.ws.soap;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

/**
 * An element, with an optional text value, to add to a SOAP message.
 */
public class SOAPElementItem {

    private final QName name;

    private final Object value;

    public SOAPElementItem(QName name) {
        this(name, null);
    }

    public SOAPElementItem(QName name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Adds this element (and its text) as the last child of the parent.
     *
     * @return the element added
     */
    public SOAPElement appendTo(SOAPElement parent) throws SOAPException {
        SOAPElement element = parent.addChildElement(name);
        if (value != null) {
            element.addTextNode(String.valueOf(value));
        }
        return element;
    }
}
