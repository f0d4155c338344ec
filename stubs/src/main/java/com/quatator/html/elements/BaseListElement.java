// Stand-in for the host platform's com.quatator.html.elements.BaseListElement: a field whose choices come from an option list.
package com.quatator.html.elements;

import com.quatator.webshared.ControlData;

/** A list field: the option list key it names ({@code reader:source:target}) and the request's control data. */
public class BaseListElement extends BaseElement {

    private String optionListReferenceTag;
    private ControlData controlData;

    public BaseListElement(String id, String label, String optionListReferenceTag) {
        super(id, label);
        this.optionListReferenceTag = optionListReferenceTag;
    }

    public String getOptionListReferenceTag() {
        return optionListReferenceTag;
    }

    public void setOptionListReferenceTag(String optionListReferenceTag) {
        this.optionListReferenceTag = optionListReferenceTag;
    }

    public ControlData getControlData() {
        return controlData;
    }

    public void setControlData(ControlData controlData) {
        this.controlData = controlData;
    }
}
