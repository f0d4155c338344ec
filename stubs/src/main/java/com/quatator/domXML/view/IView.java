// Stand-in for the host platform's com.quatator.domXML.view.IView: a named view that reads and writes one value of the data
// through the element paths its definition lists.
package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.shared.APException;

import org.jdom2.Element;

import java.io.Serializable;

/** A view over the data; {@code associatedElementPath} is the aggregate the value belongs to. */
public interface IView extends Serializable {

    void init(Element viewElement) throws APException;

    String read(APDataCollection apData, int[] idArray, String defaultValue, String associatedElementPath) throws APException;

    void update(APDataCollection apData, int[] idArray, String value, String associatedElementPath);

    void delete(APDataCollection apData, int[] idArray, String associatedElementPath);

    ElementPathExpression getElementPath(APDataCollection apData, String associatedElementPath);
}
