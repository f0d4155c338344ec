// Stand-in for the host platform's com.quatator.domXML.view.Field: one element path of a view's field set.
package com.quatator.domXML.view;

import org.jdom2.Element;

import java.io.Serializable;

/** {@code <field type="text|id">path</field>}; type 2 is an ID field, 1 text. */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final int type;

    public Field(Element field) {
        this.path = field.getTextTrim();
        this.type = "id".equals(field.getAttributeValue("type")) ? 2 : 1;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }
}
