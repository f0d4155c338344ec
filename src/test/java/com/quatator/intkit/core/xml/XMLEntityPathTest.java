package com.quatator.intkit.core.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.intkit.core.xml.entity.AddressBlock;
import com.quatator.intkit.core.xml.entity.Contact;
import com.quatator.intkit.core.xml.entity.ContactName;
import com.quatator.intkit.core.xml.entity.XMLEntity;

/**
 * The core/xml entities reading an account data collection through the path rules.
 */
public class XMLEntityPathTest {

    /** Two contacts written with indexed dotted paths; the second is found again by its name and roles. */
    private static APDataCollection account() {
        APDataCollection dc = APDOMFactory.createDataCollection("Account");
        dc.setFieldValue("MiscParty[0].GeneralPartyInfo.NameInfo.PersonName.Surname", "Smith");
        dc.setFieldValue("MiscParty[0].MiscPartyInfo.MiscPartyRoleCd", "Contact");
        dc.setFieldValue("MiscParty[1].GeneralPartyInfo.NameInfo.PersonName.Surname", "Jones");
        dc.setFieldValue("MiscParty[1].MiscPartyInfo[0].MiscPartyRoleCd", "AccountHolder");
        dc.setFieldValue("MiscParty[1].MiscPartyInfo[1].MiscPartyRoleCd", "Billing");
        dc.setFieldValue("MiscParty[1].GeneralPartyInfo.Addr.City", "Boston");
        dc.setFieldValue("Location[0].Addr.City", "Austin");
        dc.setFieldValue("Location[1].Addr.City", "Boston");
        return dc;
    }

    @Test
    public void contactIsFoundByIndexedPathsAndRoles() {
        APDataCollection dc = account();
        // Index arrays from the traversal of "MiscParty" address the contacts in document order.
        Contact jones = new Contact(IConstants.CONTACT_XPATH, dc, new int[] {1});
        XMLEntity found = XMLEntity.find(jones, IConstants.CONTACT_XPATH, (APDataCollection) dc.clone());
        assertNotNull(found);
        assertArrayEquals(new int[] {1}, found.getIndex());
        // Same name, other roles: not the same contact.
        dc.setFieldValue("MiscParty[1].MiscPartyInfo[1].MiscPartyRoleCd", "Other");
        assertNull(XMLEntity.find(jones, IConstants.CONTACT_XPATH, dc));
    }

    @Test
    public void predicatePathSelectsTheAccountHolderAddress() {
        APDataCollection dc = account();
        // As IntegrationAccountManager does: the location with the account holder's address is removed.
        AddressBlock holderAddress = new AddressBlock(IConstants.ACCOUNT_HOLDER_PARTY_INFO_XPATH, dc, null);
        XMLEntity location = XMLEntity.find(holderAddress, IConstants.LOCATION_XPATH, dc);
        assertArrayEquals(new int[] {1}, location.getIndex());
        dc.deleteElement(IConstants.LOCATION_XPATH, location.getIndex());
        assertEquals(1, dc.getCount("Location"));
        assertEquals("Austin", dc.getFieldValue("Location.Addr.City", null));
        assertEquals("Boston", dc.getFieldValue(IConstants.ACCOUNT_HOLDER_PARTY_INFO_XPATH + ".Addr.City", null));
    }

    @Test
    public void missingPathsGiveTheDefault() {
        APDataCollection dc = account();
        ContactName nobody = new ContactName(IConstants.CONTACT_XPATH, dc, new int[] {5});
        assertTrue(nobody.isEmpty());
        assertEquals("none", dc.getFieldValue("MiscParty[1].GeneralPartyInfo.NameInfo.PersonName.GivenName", "none"));
        assertNull(dc.getFieldValue("Location[@id='nope'].Addr.City", null));
        assertNull(dc.getAttributeTextIfExists("Location", 0, "id"));
        assertFalse(dc.exists("WorkCompLineBusiness.WorkCompRateState"));
        assertEquals(0, dc.getCount("WorkCompLineBusiness.WorkCompRateState"));
    }
}
