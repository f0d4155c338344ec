// Stand-in for the host platform's com.quatator.xml.XMLConverter: converts documents between JDOM2 and W3C DOM.
package com.quatator.xml;

import org.jdom2.JDOMException;
import org.jdom2.input.DOMBuilder;
import org.jdom2.output.DOMOutputter;

import com.quatator.service.ServiceException;

/**
 * Converts documents between JDOM2 and W3C DOM.
 */
public final class XMLConverter {

    private XMLConverter() {
    }

    /** @return a JDOM2 copy of the W3C document */
    public static org.jdom2.Document asJDOMDocument(org.w3c.dom.Document document) {
        return new DOMBuilder().build(document);
    }

    /** @return a W3C copy of the JDOM2 document */
    public static org.w3c.dom.Document asW3CDocument(org.jdom2.Document document) throws ServiceException {
        try {
            DOMOutputter out = new DOMOutputter();
            out.setForceNamespaceAware(true);
            return out.output(document);
        } catch (JDOMException e) {
            throw new ServiceException(e);
        }
    }
}
