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

    /**
     * @param indent the indent text ("" for none)
     * @param newLines true to put each element on its own line
     * @return the outputter
     */
    public static XMLOutputter create(String indent, boolean newLines) {
        Format format = newLines ? Format.getPrettyFormat().setIndent(indent) : Format.getRawFormat();
        return new XMLOutputter(format);
    }
}
