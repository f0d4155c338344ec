package com.quatator.intkit.core.xml.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

/**
 * These paths are relative to the individual itself rather than to GeneralPartyInfo, unlike
 * ContactName.
 */
public class WorkCompIndividual extends XMLEntity {

    private static final String[] COMPARE_XPATHS = {"NameInfo.CommlName.CommercialName",
        "NameInfo.PersonName.Surname", "NameInfo.PersonName.GivenName"};

    /**
     * Creates an object to facilitate entity comparison purpose.
     *
     * @param path The path up to and including the element for which names are collected.
     * @param dataCollection The data containing a list of names, rooted at path.
     * @param ix The index into the parent path.
     */
    public WorkCompIndividual(ElementPathExpression path, APDataCollection dataCollection, int[] ix) {
        super(path, COMPARE_XPATHS, dataCollection, ix);
    }

    /* (non-Javadoc)
     * @see com.quatator.intkit.core.xml.entity.XMLEntity#create(com.quatator.domXML.ElementPathExpression, com.quatator.domXML.APDataCollection, int[])
     */
    @Override
    protected XMLEntity create(ElementPathExpression parent, APDataCollection dataCollection, int[] ix) {
        return new WorkCompIndividual(parent, dataCollection, ix);
    }

}
