// Stand-in for the host platform's com.quatator.domXML.view.View: the built-in view, a list of field sets read in order.
package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.shared.APException;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

/** {@code <view id title><fieldSet>...</fieldSet>...</view>}: reads the first field set with a value. */
public class View implements IView {

    private static final long serialVersionUID = 1L;

    /** The field sets, in definition order. */
    protected List<FieldSet> fieldSets = new ArrayList<>();

    private String id;

    @Override
    public void init(Element viewElement) throws APException {
        id = viewElement.getAttributeValue("id");
        for (Element fieldSet : viewElement.getChildren("fieldSet")) {
            fieldSets.add(new FieldSet(fieldSet));
        }
        if (fieldSets.isEmpty()) {
            throw new APException("View " + id + " has no fieldSet");
        }
    }

    @Override
    public String read(APDataCollection apData, int[] idArray, String defaultValue, String associatedElementPath) throws APException {
        for (FieldSet fieldSet : fieldSets) {
            String value = fieldSet.read(apData, idArray);
            if (!isEmptyValue(value)) {
                return value;
            }
        }
        return defaultValue;
    }

    /** Writes the value to the first field of the first field set. */
    @Override
    public void update(APDataCollection apData, int[] idArray, String value, String associatedElementPath) {
        String path = fieldSets.get(0).getFieldSet()[0].getPath();
        if (idArray == null) {
            apData.setFieldValue(path, value);
        } else {
            apData.setFieldValue(path, idArray, value);
        }
    }

    /** Deletes the first field of every field set. */
    @Override
    public void delete(APDataCollection apData, int[] idArray, String associatedElementPath) {
        for (FieldSet fieldSet : fieldSets) {
            apData.deleteElementIfExists(new ElementPathExpression(fieldSet.getFieldSet()[0].getPath()), idArray);
        }
    }

    @Override
    public ElementPathExpression getElementPath(APDataCollection apData, String associatedElementPath) {
        return new ElementPathExpression(fieldSets.get(0).getFieldSet()[0].getPath());
    }

    /** True for null, empty or blank values. */
    public boolean isEmptyValue(String value) {
        return value == null || value.trim().isEmpty();
    }
}
