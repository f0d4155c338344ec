// Stand-in for the host platform's com.quatator.domXML.APDOMMetaInfo: what the stand-in knows of an element path (no schema here).
package com.quatator.domXML;

/**
 * Meta information of an element path of a data collection. The stand-in has no schema: it only records
 * the data collection name, the element path and whether the element repeats.
 */
public class APDOMMetaInfo {

    private final String dataCollectionName;
    private final String elementPath;

    APDOMMetaInfo(String dataCollectionName, String elementPath) {
        this.dataCollectionName = dataCollectionName;
        this.elementPath = elementPath;
    }

    @Override
    public String toString() {
        return dataCollectionName + ":" + elementPath;
    }
}
