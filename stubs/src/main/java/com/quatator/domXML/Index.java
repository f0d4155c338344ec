// Stand-in for the host platform's com.quatator.domXML.Index: an element's path with its index array.
package com.quatator.domXML;

/**
 * Where an element sits: its element hierarchy path and the index of each repeating level.
 */
public class Index {

    private final String elementPath;
    private final int[] idArray;

    Index(String elementPath, int[] idArray) {
        this.elementPath = elementPath;
        this.idArray = idArray;
    }

    /** @return the dotted element path without indexes, e.g. "Location.SubLocation" */
    public String getElementPath() {
        return elementPath;
    }

    /** @return the index of each repeating level, see APDataCollection */
    public int[] getIdArray() {
        return idArray.clone();
    }
}
