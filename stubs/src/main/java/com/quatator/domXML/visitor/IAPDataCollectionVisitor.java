// Stand-in for the host platform's com.quatator.domXML.visitor.IAPDataCollectionVisitor: called for each element of a data collection.
package com.quatator.domXML.visitor;

import org.jdom2.Element;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;

/**
 * Visits the elements of a data collection (see APDataCollection.accept).
 */
public interface IAPDataCollectionVisitor {

    /**
     * @param data the data collection
     * @param element the element visited
     * @param elementPath its dotted element path from the root ("" for the root)
     * @param metaInfo the element's meta information
     * @return true to go on with the traversal
     */
    boolean visit(APDataCollection data, Element element, String elementPath, APDOMMetaInfo metaInfo);
}
