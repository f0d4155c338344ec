// Stand-in for the host platform's com.quatator.data.DataEntityIdentity: which field (key and roster path) a validation result is about.
package com.quatator.data;

import com.quatator.trandef.provider.CompoundKey;

/** The field a result names. */
public class DataEntityIdentity {

    private final CompoundKey entityKey;
    private final String entityRosterPath;

    public DataEntityIdentity(CompoundKey entityKey, String entityRosterPath) {
        this.entityKey = entityKey;
        this.entityRosterPath = entityRosterPath;
    }

    public CompoundKey getEntityKey() {
        return entityKey;
    }

    public String getEntityRosterPath() {
        return entityRosterPath;
    }
}
