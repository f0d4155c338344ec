// Stand-in for the host platform's com.quatator.domXML.Aggregate: one element (with its content) of a data collection.
package com.quatator.domXML;

import org.jdom2.Element;

/**
 * An element of a data collection, with its content.
 */
public class Aggregate implements Cloneable {

    private Element element;

    /** An empty aggregate; see {@link #acquireFrom}. */
    public Aggregate() {
    }

    /** @param element the element */
    public Aggregate(Element element) {
        this.element = element;
    }

    /**
     * @param data the data collection
     * @param path the aggregate's dotted path (predicates allowed)
     * @param idArray indexes of its repeating steps (may be null)
     * @return true if the element exists (it is then held)
     */
    public boolean acquireFrom(APDataCollection data, String path, int[] idArray) {
        element = data.locate(path, idArray, false);
        return element != null;
    }

    /** @return the element */
    public Element getElement() {
        return element;
    }

    /** @return the element's dotted path from the root, without indexes */
    public String getElementPath() {
        return APDataCollection.indexOf(element).getElementPath();
    }

    /** @return the element's place in the data collection */
    public Index computeIndex(APDataCollection data) {
        return APDataCollection.indexOf(element);
    }

    /**
     * Adds the element under the parent path ("" is the root), after its same-named siblings; the parent
     * is created if missing. An element that already has a parent is copied first.
     */
    public void appendTo(APDataCollection target, String parentPath, int[] idArray) {
        Element parent = target.locate(parentPath, idArray, true);
        Element child = element.getParent() == null ? element : element.clone();
        target.addChild(parentPath, parent, null, child);
        element = child;
    }

    /** @return an aggregate holding a detached deep copy of the element */
    @Override
    public Object clone() {
        return new Aggregate(element.clone());
    }
}
