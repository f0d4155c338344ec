// Stand-in for the host platform's com.quatator.service.v100.product.ExternalProdDefListProvider: the product definitions a user
// group may sell, answered from the reference data as a data collection.
package com.quatator.service.v100.product;

import com.quatator.domXML.APDataCollection;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.data.ReferenceData;

import org.jdom2.Document;
import org.jdom2.Element;

import java.util.Calendar;

/** {@code <externalProdDefs product userGroup from to>} holding the policy aggregate(s) with their ExternalProdDefList. */
public class ExternalProdDefListProvider {

    public APDataCollection getExternalProdDefList(String userGroupId, ProductCode productCode, Calendar effectiveDate)
            throws ServiceException {
        Element entry = ReferenceData.find("externalProdDefs", effectiveDate, "product", productCode.name(), "userGroup", userGroupId);
        Element root = new Element("ACORD");
        if (entry != null) {
            for (Element child : entry.getChildren()) {
                root.addContent(child.clone());
            }
        }
        return new APDataCollection("ExternalProdDefList", new Document(root));
    }
}
