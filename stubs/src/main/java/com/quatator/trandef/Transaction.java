// Stand-in for the host platform's com.quatator.trandef.Transaction: one transaction definition (LOB, type, pages).
package com.quatator.trandef;

import com.quatator.domXML.widgets.LOBCode;
import com.quatator.pagebuilder.Page;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.model.WorkItemType;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction as defined in the definitions file (see TransactionDefinitionManager):
 * {@code <transaction id lob type target workItemType><property name value/><page id .../></transaction>}.
 */
public class Transaction {

    private final Element definition;

    public Transaction(Element definition) {
        this.definition = definition;
    }

    public String getId() {
        return definition.getAttributeValue("id");
    }

    public LOBCode getLobCode() {
        return LOBCode.getLOBType(definition.getAttributeValue("lob"));
    }

    /** The LOB code as written in the definition, e.g. WORK. */
    public String getLob() {
        return definition.getAttributeValue("lob");
    }

    /** The id of the first page, or null without pages. */
    public String getFirstPageName() {
        Element page = definition.getChild("page");
        return page == null ? null : page.getAttributeValue("id");
    }

    /** The transaction type, e.g. QUICK_QUOTE or POLICY. */
    public String getType() {
        return definition.getAttributeValue("type");
    }

    /** The root element name of the data this transaction works on, e.g. ACORD. */
    public String getTarget() {
        return definition.getAttributeValue("target");
    }

    public WorkItemType getWorkItemType() {
        return "ACCOUNT".equals(definition.getAttributeValue("workItemType"))
                ? WorkItemType.ACCOUNT_WORK_ITEM_TYPE : WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE;
    }

    public List<String> getAllPageIds() {
        List<String> ids = new ArrayList<>();
        for (Element page : definition.getChildren("page")) {
            ids.add(page.getAttributeValue("id"));
        }
        return ids;
    }

    /** The pages, each on a copy of its XML. */
    public Page[] getAllPages() {
        List<Page> pages = new ArrayList<>();
        for (Element page : definition.getChildren("page")) {
            pages.add(new Page(page.clone(), this));
        }
        return pages.toArray(new Page[0]);
    }

    /** The work item assistant of {@code <workItemAssistant><section id type/></workItemAssistant>}, or null. */
    public com.quatator.trandef.workitemassistant.WorkItemAssistantProvider getWorkItemAssistantProvider() {
        Element assistant = definition.getChild("workItemAssistant");
        if (assistant == null) {
            return null;
        }
        List<com.quatator.workitemassistant.WorkItemAssistantSection> sections = new ArrayList<>();
        for (Element section : assistant.getChildren("section")) {
            sections.add(new com.quatator.workitemassistant.WorkItemAssistantSection(section.getAttributeValue("id"),
                    section.getAttributeValue("type")));
        }
        return new com.quatator.trandef.workitemassistant.WorkItemAssistantProvider(sections);
    }

    /** A property of the transaction, else the application setting of that name, else the default. */
    public String getTranLOBAppStringBasedPropertyValue(String name, String defaultValue) {
        for (Element property : definition.getChildren("property")) {
            if (name.equals(property.getAttributeValue("name"))) {
                return property.getAttributeValue("value");
            }
        }
        return AppProperties.getAppProperties().getStringProperty(name, defaultValue);
    }
}
