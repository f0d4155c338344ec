/*
 * Checks one merge of a source account into a target account, both built from small in-memory XML.
 * The holder sharing ExternalSystemId X-1 takes the source's name. The target-only entry X-2
 * disappears and the source-only entry X-3 is added, leaving two MiscParty entries.
 */
package com.quatator.intkit.account;

import static org.junit.Assert.assertEquals;

import com.quatator.domXML.APDataCollection;
import com.quatator.intkit.TestStart;
import com.quatator.trandef.TransactionDefinitionManager;

import java.io.StringReader;

import org.jdom2.input.SAXBuilder;
import org.junit.Test;

/** The roster rule of the account merge: entries pair by ExternalSystemId; unmatched target entries go, new ones come. */
public class AccountMergeManagerTest {

    /**
     * The arguments come as (ExternalSystemId, CommercialName) pairs. The first pair gets the
     * AccountHolder role and every later pair gets Contact.
     */
    private static APDataCollection account(String... parties) throws Exception {
        StringBuilder xml = new StringBuilder("<Account>");
        for (int i = 0; i < parties.length; i += 2) {
            xml.append("<MiscParty><ItemIdInfo><ExternalSystemId>").append(parties[i]).append("</ExternalSystemId></ItemIdInfo>")
                .append("<GeneralPartyInfo><NameInfo><CommlName><CommercialName>").append(parties[i + 1])
                .append("</CommercialName></CommlName></NameInfo></GeneralPartyInfo><MiscPartyInfo><MiscPartyRoleCd>")
                .append(i == 0 ? "AccountHolder" : "Contact").append("</MiscPartyRoleCd></MiscPartyInfo></MiscParty>");
        }
        return new APDataCollection("Account", new SAXBuilder().build(new StringReader(xml.append("</Account>").toString())));
    }

    @Test
    public void rosterEntriesPairByExternalIdAndUnmatchedTargetEntriesAreDeleted() throws Exception {
        // The application is started first because the merge uses the account transaction obtained
        // from TransactionDefinitionManager.
        TestStart.start();
        APDataCollection target = account("X-1", "Old Holder", "X-2", "Gone Contact");
        APDataCollection source = account("X-1", "New Holder", "X-3", "New Contact");
        AccountMergeManager.create(TransactionDefinitionManager.getTransaction("account"), source, target, true).merge();
        // Two, not three: the unmatched target entry was dropped while the new source entry was
        // added.
        assertEquals(2, target.getCount("MiscParty"));
        assertEquals("New Holder", target.getFieldValue("MiscParty[ItemIdInfo.ExternalSystemId='X-1'].GeneralPartyInfo.NameInfo.CommlName.CommercialName", null));
        assertEquals("New Contact", target.getFieldValue("MiscParty[ItemIdInfo.ExternalSystemId='X-3'].GeneralPartyInfo.NameInfo.CommlName.CommercialName", null));
        // Zero entries match the X-2 predicate, confirming the target-only contact was deleted
        // rather than kept.
        assertEquals(0, target.getCount("MiscParty[ItemIdInfo.ExternalSystemId='X-2']"));
    }
}
