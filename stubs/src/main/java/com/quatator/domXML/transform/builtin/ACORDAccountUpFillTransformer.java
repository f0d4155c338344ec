// Stand-in for the host platform's built-in upfill of account data from an ACORD request (format ACORDWorkItemUpFill).
package com.quatator.domXML.transform.builtin;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;

/**
 * Turns a {@code *PolicyQuoteInqRq} into Account data: each InsuredOrPrincipal becomes a MiscParty of role
 * AccountHolder with its GeneralPartyInfo, NameTypeCd Company for a commercial name, else Person.
 * Chosen by the setting {@code transformer.<LOB>.ACORDWorkItemUpFill}.
 */
public class ACORDAccountUpFillTransformer implements IAPDataCollectionTransformer {

    @Override
    public void transform(APDataCollection data, TargetFormat format, Object context) throws APDataCollectionTransformationException {
        Element request = data.getDocument().getRootElement();
        Element account = new Element("Account");
        for (Element insured : request.getDescendants(Filters.element("InsuredOrPrincipal"))) {
            Element party = insured.getChild("GeneralPartyInfo");
            if (party == null) {
                continue;
            }
            party = party.clone();
            Element nameInfo = party.getChild("NameInfo");
            if (nameInfo != null && nameInfo.getChild("NameTypeCd") == null) {
                nameInfo.addContent(new Element("NameTypeCd").setText(nameInfo.getChild("CommlName") != null ? "Company" : "Person"));
            }
            account.addContent(new Element("MiscParty").addContent(party)
                    .addContent(new Element("MiscPartyInfo").addContent(new Element("MiscPartyRoleCd").setText("AccountHolder"))));
        }
        data.setDocument(new Document(account));
    }
}
