// Stand-in for the host platform's com.quatator.domXML.IdIterator: steps through the index arrays of the elements a path matches.
package com.quatator.domXML;

import java.util.Iterator;

/**
 * Steps through the index arrays of the elements a path matches, in document order.
 */
public class IdIterator {

    private final ElementPathExpression path;
    private Iterator<int[]> remaining;

    /** @param path the elements to visit; the data collection is given to findNext */
    public IdIterator(ElementPathExpression path, String dataCollectionName) {
        this.path = path;
    }

    /** @param path the elements of data to visit */
    public IdIterator(APDataCollection data, ElementPathExpression path) {
        this.path = path;
    }

    /** @return the next index array, or null at the end (the matches are taken at the first call) */
    public int[] findNext(APDataCollection data) {
        if (remaining == null) {
            remaining = data.createIndexTraversalBasis(path).iterator();
        }
        return remaining.hasNext() ? remaining.next() : null;
    }
}
