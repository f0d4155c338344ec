// Stand-in for the host platform's com.quatator.service.xml.DOMUtils: W3C DOM helpers (JDK parsers and transformers).
package com.quatator.service.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Calendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.quatator.service.ServiceException;

/**
 * W3C DOM helpers.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    /** @return a namespace-aware document builder */
    public static DocumentBuilder newBuilder() throws ServiceException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new ServiceException(e);
        }
    }

    /** @return the parsed document */
    public static Document parse(InputStream in) throws ServiceException {
        try {
            return newBuilder().parse(in);
        } catch (SAXException | IOException e) {
            throw new ServiceException(e);
        }
    }

    /** @return a new document whose root is a deep copy of the node (of its root for a document) */
    public static Document createDocumentFrom(Node node) throws ServiceException {
        Document doc = newBuilder().newDocument();
        Node source = node instanceof Document ? ((Document) node).getDocumentElement() : node;
        if (source != null) {
            doc.appendChild(doc.importNode(source, true));
        }
        return doc;
    }

    /** @return the node as XML text without declaration ("" for null) */
    public static String asString(Node node) {
        if (node == null) {
            return "";
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param lexical an xsd:date or xsd:dateTime text
     * @return the parsed date
     * @throws IllegalArgumentException if the text is not a valid date
     */
    public static XMLGregorianCalendar createXMLDate(String lexical) throws ServiceException {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(lexical.trim());
        } catch (DatatypeConfigurationException e) {
            throw new ServiceException(e);
        }
    }

    /** Sets the calendar to the instant of the XML date. */
    public static void setCalendar(XMLGregorianCalendar date, Calendar calendar) {
        calendar.setTimeInMillis(date.toGregorianCalendar().getTimeInMillis());
    }
}
