// Stand-in for the host platform's com.quatator.utils.XMLUtilities: JDOM2 element to text.
package com.quatator.utils;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * JDOM2 helpers.
 */
public final class XMLUtilities {

    private XMLUtilities() {
    }

    /** @return the element and its content as XML text */
    public static String elementAsString(Element element) {
        return new XMLOutputter(Format.getRawFormat()).outputString(element);
    }
}
