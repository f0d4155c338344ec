// Stand-in for the host platform's com.quatator.product.VersionKey: a transaction id with its version.
package com.quatator.product;

import com.quatator.version.VersionNumber;

/**
 * Names one version of a transaction definition.
 */
public final class VersionKey {

    private final String transactionId;

    private final VersionNumber version;

    public VersionKey(String transactionId, VersionNumber version) {
        this.transactionId = transactionId;
        this.version = version;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public VersionNumber getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return transactionId + ":" + version;
    }
}
