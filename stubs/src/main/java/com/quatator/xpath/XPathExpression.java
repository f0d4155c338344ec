// Stand-in for the host platform's com.quatator.xpath.XPathExpression: a compiled JDOM2 XPath (jaxen) over a document or element.
package com.quatator.xpath;

import java.util.List;

import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathFactory;

/**
 * A W3C XPath expression evaluated on JDOM2 nodes.
 *
 * @param <T> the node type the caller expects
 */
public final class XPathExpression<T> {

    private final String xpath;

    private XPathExpression(String xpath) {
        this.xpath = xpath;
    }

    /**
     * @param xpath the W3C XPath text
     * @return the expression
     */
    public static <T> XPathExpression<T> get(String xpath) {
        return new XPathExpression<T>(xpath);
    }

    /**
     * @param context a JDOM2 document or element
     * @return all matching nodes, in document order
     * @throws XPathException if the expression is invalid
     */
    @SuppressWarnings("unchecked")
    public List<T> evaluate(Object context) throws XPathException {
        try {
            return (List<T>) XPathFactory.instance().compile(xpath, Filters.fpassthrough()).evaluate(context);
        } catch (RuntimeException e) {
            throw new XPathException("Cannot evaluate XPath '" + xpath + "'", e);
        }
    }

    /**
     * @param context a JDOM2 document or element
     * @return the first matching node or null
     * @throws XPathException if the expression is invalid
     */
    public T evaluateFirst(Object context) throws XPathException {
        List<T> all = evaluate(context);
        return all.isEmpty() ? null : all.get(0);
    }
}
