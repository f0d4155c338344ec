// Stand-in for the host platform's com.quatator.service.xslt.XSLTProcessor: XSLT look-up and run (JDK XSLT), namespace handling.
package com.quatator.service.xslt;

import com.quatator.service.ServiceException;
import com.quatator.service.config.ConfigurationManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Finds stylesheets in the configured search folders (ConfigurationManager) or on the class path,
 * runs them, and removes or adds the ACORD namespace.
 */
public final class XSLTProcessor {

    /** The ACORD namespace added by {@link #addACORDNameSpace}. */
    public static final String ACORD_NAMESPACE = "http://www.ACORD.org/standards/PC_Surety/ACORD1/xml/";

    private static final Map<String, Templates> CACHE = new ConcurrentHashMap<String, Templates>();

    private XSLTProcessor() {
    }

    /**
     * @return the compiled stylesheet of that name, or null when no search folder nor the class path has it
     */
    public static Templates getTemplates(String resourceName) {
        Templates templates = CACHE.get(resourceName);
        if (templates != null) {
            return templates;
        }
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            ConfigurationManager manager = ConfigurationManager.get();
            if (manager != null) {
                for (String folder : manager.getSearchPaths()) {
                    File file = new File(folder, resourceName);
                    if (file.isFile()) {
                        templates = factory.newTemplates(new StreamSource(file));
                        break;
                    }
                }
            }
            if (templates == null) {
                URL url = XSLTProcessor.class.getClassLoader().getResource(resourceName);
                if (url == null) {
                    return null;
                }
                try (InputStream in = url.openStream()) {
                    templates = factory.newTemplates(new StreamSource(in, url.toString()));
                }
            }
            CACHE.put(resourceName, templates);
            return templates;
        } catch (TransformerConfigurationException e) {
            throw new IllegalStateException("Stylesheet " + resourceName + " does not compile", e);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public static DOMResult runTemplate(Document document, Templates templates) throws TransformerException {
        DOMResult result = new DOMResult();
        templates.newTransformer().transform(new DOMSource(document), result);
        return result;
    }

    /** @return a copy of the document with every element and attribute in no namespace */
    public static Document removeNameSpace(Document document) throws ServiceException {
        return copy(document, null);
    }

    /** @return a copy of the document with every element in the ACORD namespace */
    public static Document addACORDNameSpace(Document document) throws ServiceException {
        return copy(document, ACORD_NAMESPACE);
    }

    private static Document copy(Document document, String namespace) throws ServiceException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document target = factory.newDocumentBuilder().newDocument();
            if (document.getDocumentElement() != null) {
                target.appendChild(copy(target, document.getDocumentElement(), namespace));
            }
            return target;
        } catch (ParserConfigurationException e) {
            throw new ServiceException(e);
        }
    }

    private static Node copy(Document target, Node node, String namespace) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return target.importNode(node, false);
        }
        String name = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
        Element element = target.createElementNS(namespace, namespace == null ? name : "acord:" + name);
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            String attributeName = attribute.getLocalName() == null ? attribute.getName() : attribute.getLocalName();
            if (!"xmlns".equals(attribute.getPrefix()) && !"xmlns".equals(attribute.getName())) {
                element.setAttribute(attributeName, attribute.getValue());
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            element.appendChild(copy(target, child, namespace));
        }
        return element;
    }
}
