package com.quatator.intkit.core.xml.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

/**
 * Entity identity here is the commercial name, surname and given name under
 * GeneralPartyInfo.NameInfo.
 */
public class ContactName extends XMLEntity {

    private static final String[] COMPARE_XPATHS =
        {"GeneralPartyInfo.NameInfo.CommlName.CommercialName", 
            "GeneralPartyInfo.NameInfo.PersonName.Surname", "GeneralPartyInfo.NameInfo.PersonName.GivenName"};

    /**
     * Creates an object to facilitate entity comparison purpose.
     *
     * @param path The path up to and including the element for which names are collected.
     * @param dataCollection The data containing a list of names, rooted at path.
     * @param ix The index into the parent path.
     */
    public ContactName(ElementPathExpression path, APDataCollection dataCollection, int[] ix) {
        super(path, COMPARE_XPATHS, dataCollection, ix);
    }

	/* (non-Javadoc)
	 * @see com.quatator.intkit.core.xml.entity.XMLEntity#create(com.quatator.domXML.ElementPathExpression, com.quatator.domXML.APDataCollection, int[])
	 */
	@Override
	protected XMLEntity create(ElementPathExpression path,
			APDataCollection dataCollection, int[] ix) {
		return new ContactName(path, dataCollection, ix);
	}
	
}
