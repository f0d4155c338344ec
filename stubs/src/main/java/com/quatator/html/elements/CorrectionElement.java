// Stand-in for the host platform's com.quatator.html.elements.CorrectionElement: a {@code <correction>} of a field in the trandef.
package com.quatator.html.elements;

import org.jdom2.Element;

/** A correction configured under a field: its XML (correctorClass, optionListReferenceTag, minWordMatchPct, ...). */
public class CorrectionElement extends BaseElement {

    private final Element correctionXMLElement;

    public CorrectionElement(BaseElement parent, Element correctionXMLElement) {
        super(correctionXMLElement.getAttributeValue("name"), null);
        this.correctionXMLElement = correctionXMLElement;
        setParent(parent);
    }

    public Element getCorrectionXMLElement() {
        return correctionXMLElement;
    }

    public String getType() {
        return correctionXMLElement.getName();
    }
}
