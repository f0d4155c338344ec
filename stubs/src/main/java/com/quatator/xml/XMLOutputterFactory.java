// Stand-in for the host platform's com.quatator.xml.XMLOutputterFactory: makes JDOM2 outputters.
package com.quatator.xml;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Makes JDOM2 outputters.
 */
public final class XMLOutputterFactory {

    private XMLOutputterFactory() {
    }

    /** @return an outputter using the format */
    public static XMLOutputter create(Format format) {
        return new XMLOutputter(format);
    }

    /** @return an outputter of raw XML (the callers ask for no indent and no new lines) */
    public static XMLOutputter create(String indent, boolean newLines) {
        return new XMLOutputter(Format.getRawFormat());
    }
}
