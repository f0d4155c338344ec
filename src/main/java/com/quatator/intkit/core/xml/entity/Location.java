package com.quatator.intkit.core.xml.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

/**
 * Compares the same address fields as AddressBlock. Because AddressBlock.equals checks the exact
 * class, a Location only equals another Location.
 */
public class Location extends AddressBlock {
    /**
     * Creates an object to facilitate entity comparison.
     *
     * @param path The path to this element's parent.
     * @param dataCollection The data collection.
     * @param ix Index into the parent path.
     */
    public Location(ElementPathExpression path, APDataCollection dataCollection, int[] ix) {
        super(path, dataCollection, ix);
    }

    @Override
    protected XMLEntity create(ElementPathExpression path, APDataCollection dataCollection, int[] ix) {
        return new Location(path, dataCollection, ix);
    }
    
}
