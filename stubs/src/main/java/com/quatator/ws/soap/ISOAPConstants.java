// Stand-in for the host platform's com.quatator.ws.soap.ISOAPConstants: namespaces of the integration SOAP services.
package com.quatator.ws.soap;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * Namespaces of the integration SOAP services.
 */
public interface ISOAPConstants {

    /** The namespace of the integration services' elements (header and body). */
    String QUATATOR_INTEGRATION_NS_URI = "http://www.quatator.com/application/integration/v100/";

    /** Binds the prefix {@code ns} to {@link #QUATATOR_INTEGRATION_NS_URI}, for XPath on request bodies. */
    NamespaceContext QUATATOR_INTEGRATION_DEFAULT_NS = new NamespaceContext() {
        @Override
        public String getNamespaceURI(String prefix) {
            return "ns".equals(prefix) ? QUATATOR_INTEGRATION_NS_URI : javax.xml.XMLConstants.NULL_NS_URI;
        }

        @Override
        public String getPrefix(String namespaceURI) {
            return QUATATOR_INTEGRATION_NS_URI.equals(namespaceURI) ? "ns" : null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            String prefix = getPrefix(namespaceURI);
            return prefix == null ? Collections.<String>emptyIterator() : Collections.singleton(prefix).iterator();
        }
    };
}
