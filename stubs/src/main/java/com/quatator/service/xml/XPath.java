// Stand-in for the host platform's com.quatator.service.xml.XPath: a W3C XPath on DOM nodes (JDK javax.xml.xpath).
package com.quatator.service.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

import com.quatator.service.ServiceException;

/**
 * A W3C XPath evaluated on DOM nodes.
 */
public class XPath {

    private final String expression;

    /** @param expression the XPath text */
    public XPath(String expression) {
        this.expression = expression;
    }

    /**
     * @param context the node to evaluate on
     * @return the first matching node, or null
     * @throws ServiceException if the XPath is invalid
     */
    public Node evaluate(Node context) throws ServiceException {
        try {
            return (Node) XPathFactory.newInstance().newXPath().evaluate(expression, context, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * @return the first node the namespace-qualified XPath selects under context, or null
     * @throws ServiceException if the XPath is invalid
     */
    public static Object evaluate(String expression, NamespaceContext namespaces, Node context) throws ServiceException {
        return evaluate(expression, namespaces, context, XPathConstants.NODE);
    }

    /**
     * @param returnType an XPathConstants type (NODE, NODESET, STRING, ...)
     * @return the result of that type
     * @throws ServiceException if the XPath is invalid
     */
    public static Object evaluate(String expression, NamespaceContext namespaces, Node context, QName returnType)
            throws ServiceException {
        try {
            javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();
            if (namespaces != null) {
                xpath.setNamespaceContext(namespaces);
            }
            return xpath.evaluate(expression, context, returnType);
        } catch (XPathExpressionException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * @return the text of the first element selected, or null if none
     * @throws ServiceException if the XPath is invalid
     */
    public static String getElementValue(String expression, NamespaceContext namespaces, Node context)
            throws ServiceException {
        Node n = (Node) evaluate(expression, namespaces, context);
        return n == null ? null : n.getTextContent();
    }
}
