// Stand-in for the host platform's com.quatator.connect.conversion.shared.XMLHelper: element and date helpers for ACORD replies.
package com.quatator.connect.conversion.shared;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jdom2.Element;

/**
 * Helpers for building ACORD XML.
 */
public final class XMLHelper {

    private XMLHelper() {
    }

    /** @return a new element with the given text; null text gives an empty element */
    public static Element addNode(String name, String text) {
        Element element = new Element(name);
        if (text != null) {
            element.setText(text);
        }
        return element;
    }

    /** @return the ACORD date-time text, e.g. 2026-12-12T08:45:33 */
    public static String convertDateToXMLString(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
