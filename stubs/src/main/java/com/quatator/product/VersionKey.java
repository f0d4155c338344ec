// Stand-in for the host platform's com.quatator.product.VersionKey: a transaction id with its version.
package com.quatator.product;

import com.quatator.version.VersionNumber;

/**
 * Names one version of a transaction definition (the stand-in's preconditions factory does not read it).
 */
public final class VersionKey {

    public VersionKey(String transactionId, VersionNumber version) {
    }
}
