// Stand-in for the host platform's com.quatator.xml.XMLWriter: builds a small XML text element by element.
package com.quatator.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Builds an XML text: open elements, add text elements, close them, then read the text.
 */
public class XMLWriter {

    private final Deque<Element> open = new ArrayDeque<Element>();
    private Element root;

    /** Opens an element inside the current one. */
    public void startElement(String name) {
        Element e = new Element(name);
        if (open.isEmpty()) {
            root = e;
        } else {
            open.peek().addContent(e);
        }
        open.push(e);
    }

    /** Adds a text element inside the current one (no text for null). */
    public void addElement(String name, String text) {
        Element e = new Element(name);
        if (text != null) {
            e.setText(text);
        }
        if (open.isEmpty()) {
            root = e;
        } else {
            open.peek().addContent(e);
        }
    }

    /** Closes the current element. */
    public void endElement() {
        open.pop();
    }

    /** @return the XML written so far */
    public String getXML() {
        return root == null ? "" : new XMLOutputter(Format.getRawFormat()).outputString(root);
    }
}
