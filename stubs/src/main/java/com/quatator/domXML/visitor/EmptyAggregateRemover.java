// Stand-in for the host platform's com.quatator.domXML.visitor.EmptyAggregateRemover: removes elements that hold no data.
package com.quatator.domXML.visitor;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;

/**
 * Removes empty elements: no child elements, blank text and no attribute other than "id". Removal is
 * repeated, so parents left empty go too. The root is kept.
 */
public class EmptyAggregateRemover implements IAPDataCollectionVisitor {

    private final List<Element> empty = new ArrayList<Element>();

    /** Notes the element if it is empty. */
    @Override
    public boolean visit(APDataCollection data, Element element, String elementPath, APDOMMetaInfo metaInfo) {
        if (element.getParentElement() != null && isEmpty(element)) {
            empty.add(element);
        }
        return true;
    }

    /** Removes the empty elements of the data collection. */
    public void removeEmptyAggregates(APDataCollection data) {
        do {
            for (Element e : empty) {
                e.detach();
            }
            if (!empty.isEmpty()) {
                data.setDirtyFlag(true);
            }
            empty.clear();
            data.accept(this);
        } while (!empty.isEmpty());
    }

    private static boolean isEmpty(Element e) {
        if (!e.getChildren().isEmpty() || !e.getTextTrim().isEmpty()) {
            return false;
        }
        int attributes = e.getAttributes().size();
        return attributes == 0 || (attributes == 1 && e.getAttribute("id") != null);
    }
}
