// Stand-in for the host platform's com.quatator.domXML.transform.APDataCollectionTransformationException: a failed transformation.
package com.quatator.domXML.transform;

import com.quatator.shared.APException;

/**
 * A data-collection transformation failed.
 */
public class APDataCollectionTransformationException extends APException {

    private static final long serialVersionUID = 1L;
}
