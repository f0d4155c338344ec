package com.quatator.intkit.core.xml.entity;

import com.quatator.service.text.EqualityChecker;
import com.quatator.service.text.HashCodeCalculator;

/**
 *
 * Description: Holds the combined identity and data pieces of a particular XML field for use during a snapshot state
 * comparison.
 *
 */
public class XMLAggregate {
    /**
     * holds the identity of this data.
     */
    private final XMLEntity identity;
    /**
     * holds the data values for this entity.
     */
    private final XMLEntity dataEntity;

    /**
     * @param identity the identity entity
     * @param dataEntity the data entity
     */
    public XMLAggregate(XMLEntity identity, XMLEntity dataEntity) {
        this.identity = identity;
        this.dataEntity = dataEntity;
    }

    @Override
    public int hashCode() {
        // The hash uses both parts, in line with equals. Use equalIdentities when only the
        // identity parts should be matched.
        return HashCodeCalculator.calculate(new Object[]{identity, dataEntity});
    }

    @Override
    public boolean equals(Object anObject) {
        if (anObject instanceof XMLAggregate) {
            XMLAggregate that = (XMLAggregate) anObject;
            // This compares the values in pairs: this identity against that identity, then this
            // data against that data.
            return EqualityChecker.areEqual(new Object[]{this.identity, that.identity, this.dataEntity, that.dataEntity});
        }
        return false;
    }

    /**
     * Compares only the identity pieces of this object to the passed object.
     *
     * @param anObject
     * @return true if the identities are equivalent.
     */
    public boolean equalIdentities(XMLAggregate anObject) {
        if (anObject != null) {
            // A null argument yields false rather than an exception. The data entities are
            // ignored, which lets two snapshots of the same item be paired even when their values
            // differ.
            return EqualityChecker.areEqual(new Object[]{this.identity, anObject.identity});
        }
        return false;
    }

    /**
     * Compares only the data pieces of this object to the passed object.
     *
     * @param anObject
     * @return true if the data entities match.
     */
    public boolean equalDataValues(XMLAggregate anObject) {
        if (anObject != null) {
            // Only the data entities are compared here. Pairing by identity is left to the caller.
            return EqualityChecker.areEqual(new Object[]{this.dataEntity, anObject.dataEntity});
        }
        return false;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "XMLAggregate [identity=" + identity + ", dataEntity=" + dataEntity + "]";
    }

    /**
     * @return the identity
     */
    public XMLEntity getIdentity() {
        return identity;
    }

    /**
     * @return the dataEntity
     */
    public XMLEntity getDataEntity() {
        return dataEntity;
    }
}
