// Stand-in for the host platform's com.quatator.domXML.transform.IAPDataCollectionTransformer: transforms a data collection in place.
package com.quatator.domXML.transform;

import com.quatator.domXML.APDataCollection;

/**
 * Transforms a data collection's document in place.
 */
public interface IAPDataCollectionTransformer {

    /**
     * @param data the data collection (its active view is transformed)
     * @param format the target format
     * @param context transformer-specific context, may be null
     * @throws APDataCollectionTransformationException on failure
     */
    void transform(APDataCollection data, TargetFormat format, Object context)
            throws APDataCollectionTransformationException;
}
