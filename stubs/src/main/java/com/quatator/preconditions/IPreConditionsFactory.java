// Stand-in for the host platform's com.quatator.preconditions.IPreConditionsFactory: makes new PreConditions for a transaction version.
package com.quatator.preconditions;

import com.quatator.product.VersionKey;

/** Creates PreConditions. */
public interface IPreConditionsFactory {

    PreConditions create(VersionKey versionKey);
}
