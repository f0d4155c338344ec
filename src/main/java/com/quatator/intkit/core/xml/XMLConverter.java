package com.quatator.intkit.core.xml;

import com.quatator.service.ServiceException;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.DOMBuilder;
import org.jdom2.output.DOMOutputter;

/**
 * Utility class to convert between the W3C Document model and
 * JDOM2 (the new domXML).
 */
public final class XMLConverter {

    /**
     * The class only holds static conversion helpers, so it cannot be instantiated.
     */
    private XMLConverter() {
        
    }

    /**
     * Converts the W3C Document model to the JDOM2 DOM.
     * 
     * @param document the DOM to convert.
     * @return the converted DOM.
     */
    public static Document asJDOMDocument(org.w3c.dom.Document document) {
        // This builds a new JDOM2 tree from the W3C document. Changes made to the result do not
        // affect the input document.
        return new DOMBuilder().build(document);
    }

    /**
     * Converts the JDOM2 Document model to W3C Document model.
     * 
     * @param document the DOM to convert.
     * @return the converted DOM.
     * @throws ServiceException if the conversion fails.
     */
    public static org.w3c.dom.Document asW3CDocument(Document document) throws ServiceException {
        try {
            final DOMOutputter domOutputter = new DOMOutputter();
            // Namespace-aware output keeps the namespace information on the produced W3C nodes.
            domOutputter.setForceNamespaceAware(true);
            return domOutputter.output(document);
        } catch (JDOMException e) {
            // The checked JDOMException is wrapped so that callers only handle ServiceException.
            throw new ServiceException(e);
        }
    }
}
