// Stand-in for the host platform's ACORD standard/simplified transformers: puts the active document into the ACORD
// namespace (ACORDStandard) or takes every namespace out of it (ACORDSimplified), in place.
package com.quatator.domXML.transform.builtin;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.service.xslt.XSLTProcessor;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Moves the elements of the data collection's active document into the ACORD namespace, or out of any namespace.
 */
public class ACORDNamespaceTransformer implements IAPDataCollectionTransformer {

    public void transform(APDataCollection data, TargetFormat format, Object context) throws APDataCollectionTransformationException {
        if (data.getDocument() != null && data.getDocument().hasRootElement()) {
            move(data.getDocument().getRootElement(), format == TargetFormat.ACORDStandard
                ? Namespace.getNamespace(XSLTProcessor.ACORD_NAMESPACE) : Namespace.NO_NAMESPACE);
        }
    }

    private static void move(Element element, Namespace namespace) {
        element.setNamespace(namespace);
        for (Namespace additional : element.getAdditionalNamespaces().toArray(new Namespace[0])) {
            element.removeNamespaceDeclaration(additional);
        }
        for (Element child : element.getChildren()) {
            move(child, namespace);
        }
    }
}
