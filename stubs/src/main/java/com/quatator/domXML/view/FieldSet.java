// Stand-in for the host platform's com.quatator.domXML.view.FieldSet: the fields whose values together make a view's value.
package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

import org.jdom2.Element;

import java.io.Serializable;
import java.util.List;

/** {@code <fieldSet separator=" "><field>path</field>...</fieldSet>}: the non-empty field values joined by the separator. */
public class FieldSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final String separator;

    public FieldSet(Element fieldSet) {
        List<Element> children = fieldSet.getChildren("field");
        fields = new Field[children.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(children.get(i));
        }
        separator = fieldSet.getAttributeValue("separator", " ");
    }

    /** The joined value at the given repeat indexes (null: the first occurrence); empty when no field has a value. */
    public String read(APDataCollection apData, int[] idArray) throws APException {
        StringBuilder value = new StringBuilder();
        for (Field field : fields) {
            String part = idArray == null ? apData.getFieldValue(field.getPath(), "") : apData.getFieldValue(field.getPath(), idArray, "");
            if (part != null && !part.isEmpty()) {
                value.append(value.length() > 0 ? separator : "").append(part);
            }
        }
        return value.toString();
    }

    public Field[] getFieldSet() {
        return fields;
    }
}
