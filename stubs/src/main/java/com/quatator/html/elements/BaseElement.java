// Stand-in for the host platform's com.quatator.html.elements.BaseElement: a page element (field, section) from the page XML.
package com.quatator.html.elements;

/** An element of a page: its id, label and parent. */
public class BaseElement {

    private final String id;
    private final String label;
    private BaseElement parent;

    public BaseElement(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public BaseElement getParent() {
        return parent;
    }

    public void setParent(BaseElement parent) {
        this.parent = parent;
    }
}
