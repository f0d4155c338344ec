// Stand-in for the host platform's com.quatator.domXML.transform.TargetFormat: the formats a data collection can be transformed to.
package com.quatator.domXML.transform;

/**
 * Target formats of data-collection transformers.
 */
public enum TargetFormat {
    /** Full ACORD standard form. */
    ACORDStandard,
    /** Simplified ACORD form. */
    ACORDSimplified,
    /** ACORD data used to up-fill a work item. */
    ACORDWorkItemUpFill
}
