// Stand-in for the host platform's com.quatator.domXML.transform.builtin.ElementDecryptorTransformer: turns the
// encrypted elements of a data collection back into clear text, in place. The stand-in's data collections keep
// their values in clear, so here it only takes off the encrypted="true" marks.
package com.quatator.domXML.transform.builtin;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;

import org.jdom2.Element;
import org.jdom2.filter.Filters;

public class ElementDecryptorTransformer implements IAPDataCollectionTransformer {

    public void transform(APDataCollection data, TargetFormat format, Object context)
            throws APDataCollectionTransformationException {
        if (data.getDocument() == null) {
            return;
        }
        for (Element element : data.getDocument().getDescendants(Filters.element())) {
            element.removeAttribute("encrypted");
        }
    }
}
