// Stand-in for the host platform's com.quatator.html.elements.SelectListElement: a drop-down list field.
package com.quatator.html.elements;

/** A select list field. */
public class SelectListElement extends BaseListElement {

    public SelectListElement() {
        super(null, null, null);
    }

    public SelectListElement(String id, String optionListReferenceTag) {
        super(id, null, optionListReferenceTag);
    }
}
