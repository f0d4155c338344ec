package com.quatator.intkit.core.xml.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

/**
 *
 * Description: A contact and address block that will be used to compare two sections of XML.
 *
 */
public class ContactAndAddress extends XMLEntity {

    /**
     * Personal and commercial name and address information.
     */
    private static final String[] CONTACT_WITH_ADDRESS_XPATHS = { "GeneralPartyInfo.NameInfo.CommlName.CommercialName",
        "GeneralPartyInfo.NameInfo.PersonName.Surname", "GeneralPartyInfo.NameInfo.PersonName.GivenName",
        "GeneralPartyInfo.Addr.Addr1", "GeneralPartyInfo.Addr.Addr2", "GeneralPartyInfo.Addr.City",
        "GeneralPartyInfo.Addr.StateProvCd", "GeneralPartyInfo.Addr.PostalCode" };
    
    /**
     * Creates an object to facilitate entity comparison.
     *
     * @param path The path to this element's parent.
     * @param dataCollection The data collection.
     * @param ix Index into the parent path.
     */
    public ContactAndAddress(ElementPathExpression path, APDataCollection dataCollection, int[] ix) {
        super(path, CONTACT_WITH_ADDRESS_XPATHS, dataCollection, ix);
    }

    @Override
    public XMLEntity create(ElementPathExpression path, APDataCollection dataCollection, int[] ix) {
        return new ContactAndAddress(path, dataCollection, ix);
    }

}
