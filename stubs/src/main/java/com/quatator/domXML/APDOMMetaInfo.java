// Stand-in for the host platform's com.quatator.domXML.APDOMMetaInfo: what the stand-in knows of an element path (no schema here).
package com.quatator.domXML;

/**
 * Meta information of an element path of a data collection. The stand-in has no schema: it is a plain
 * token that callers pass on.
 */
public class APDOMMetaInfo {

    APDOMMetaInfo() {
    }
}
