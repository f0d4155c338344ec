package com.quatator.intkit.core.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.intkit.core.xml.entity.Contact;
import com.quatator.intkit.core.xml.entity.XMLEntity;

/**
 * The core/xml entities reading an account data collection through the path rules.
 */
public class XMLEntityPathTest {

    /** Two contacts written with indexed dotted paths; the second is found again by its name and roles. */
    private static APDataCollection account() {
        // Paths are dotted with zero-based indexes in brackets.
        APDataCollection dc = APDOMFactory.createDataCollection("Account");
        dc.setFieldValue("MiscParty[0].GeneralPartyInfo.NameInfo.PersonName.Surname", "Smith");
        dc.setFieldValue("MiscParty[0].MiscPartyInfo.MiscPartyRoleCd", "Contact");
        dc.setFieldValue("MiscParty[1].GeneralPartyInfo.NameInfo.PersonName.Surname", "Jones");
        // The second party has indexed MiscPartyInfo elements and so two roles; the first has a
        // single unindexed one.
        dc.setFieldValue("MiscParty[1].MiscPartyInfo[0].MiscPartyRoleCd", "AccountHolder");
        dc.setFieldValue("MiscParty[1].MiscPartyInfo[1].MiscPartyRoleCd", "Billing");
        return dc;
    }

    @Test
    public void contactIsFoundByIndexedPathsAndRoles() {
        APDataCollection dc = account();
        // Index arrays from the traversal of "MiscParty" address the contacts in document order.
        Contact jones = new Contact(IConstants.CONTACT_XPATH, dc, new int[] {1});
        // The search runs on a clone, so the match rests on field values, not on the same object.
        XMLEntity found = XMLEntity.find(jones, IConstants.CONTACT_XPATH, (APDataCollection) dc.clone());
        assertNotNull(found);
        assertArrayEquals(new int[] {1}, found.getIndex());
        // Same name, other roles: not the same contact.
        dc.setFieldValue("MiscParty[1].MiscPartyInfo[1].MiscPartyRoleCd", "Other");
        assertNull(XMLEntity.find(jones, IConstants.CONTACT_XPATH, dc));
    }
}
