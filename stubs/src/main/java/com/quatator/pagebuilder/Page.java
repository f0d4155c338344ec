// Stand-in for the host platform's com.quatator.pagebuilder.Page: one page of a transaction, with its page XML.
package com.quatator.pagebuilder;

import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.SelectListElement;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.provider.CompoundKey;

import org.jdom2.Element;

/**
 * A page: {@code <page id=".." dataSource=".." roster="true|false">} with {@code pageElement} sections that
 * hold {@code fieldElement}s ({@code id}, {@code label}, optional {@code optionListReferenceTag}).
 */
public class Page {

    private final Element pageMetaData;
    private final Transaction owningTransaction;

    public Page(Element pageMetaData, Transaction owningTransaction) {
        this.pageMetaData = pageMetaData;
        this.owningTransaction = owningTransaction;
    }

    public String getId() {
        return pageMetaData.getAttributeValue("id");
    }

    /** The live page XML. */
    public Element getPageMetaData() {
        return pageMetaData;
    }

    public Transaction getOwningTransaction() {
        return owningTransaction;
    }

    public boolean isRoster() {
        return "true".equals(pageMetaData.getAttributeValue("roster"));
    }

    public String getDataSource() {
        return pageMetaData.getAttributeValue("dataSource");
    }

    public CompoundKey getKey() {
        return new CompoundKey(owningTransaction != null ? owningTransaction.getId() : "", getId());
    }

    /** The field with that id in any section, or null. */
    public BaseElement getBaseElement(String id) {
        for (Element section : pageMetaData.getChildren("pageElement")) {
            for (Element field : section.getChildren("fieldElement")) {
                if (id != null && id.equals(field.getAttributeValue("id"))) {
                    String tag = field.getAttributeValue("optionListReferenceTag");
                    BaseElement element = tag != null ? new SelectListElement(id, tag) : new BaseElement(id, field.getAttributeValue("label"));
                    return element;
                }
            }
        }
        return null;
    }
}
