/*
 * Turns a validation report into a JDOM document whose root is Validation, with one Result element
 * for each ValidationResult in every ValidationResults of the report. Each Result carries the
 * message, key, category, roster path, field value, id and label, rule, transaction and page.
 * Section and Field are added only for keys with enough parts. escape is a separate
 * entity-replacement helper that marshall does not call.
 */
package com.quatator.intkit.core.upload;

import com.quatator.data.DataEntityIdentity;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.DataContainer;
import com.quatator.html.elements.BaseElement;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.webshared.HTMLDataContainer;

import java.util.Iterator;

import org.jdom2.Document;
import org.jdom2.Element;

public class CommonMarshaller {

	public static Document marshall(TransactionValidationReport tvr) {
		
		Element root = new Element("Validation");
		
		// A null report still yields a document, holding only an empty Validation root.
		if (tvr != null) {
			Iterator<ValidationResults> iTVR = java.util.Arrays.asList(tvr.getResults()).iterator();
			while (iTVR.hasNext()) {
				ValidationResults results = iTVR.next();
				
				Iterator<ValidationResult> iVR = results.getResults().iterator();
				while (iVR.hasNext()) {
					ValidationResult result = iVR.next();
					Element resultNode = new Element("Result");
					root.addContent(resultNode);

					Element messageNode = new Element("Message");
					// Added as plain JDOM text: the outputter escapes it once when serialising.
					messageNode.addContent(result.getValidationMessageText());
					resultNode.addContent(messageNode);
					
					Element keyNode = new Element("Key");
					DataEntityIdentity dataEntityId = result.getEntityId();					
					CompoundKey fieldKey = dataEntityId.getEntityKey();					
					keyNode.addContent(fieldKey.asString());
					resultNode.addContent(keyNode);
					
					Element catNode = new Element("Category");
					// Concatenating with "" turns the category into text whatever its type.
					catNode.addContent(""+result.getValidationCategory());
					resultNode.addContent(catNode);
					
					// Entity Roster path
					Element rosterNode = new Element("Roster");
					rosterNode.addContent(dataEntityId.getEntityRosterPath());
					resultNode.addContent(rosterNode);
					
					// Entity Value
					DataContainer dataContainer = results.getDataContainer();
					String fieldValue = null;
					String fieldId = null;
					String entityLabel = null;
					// Value, Id and Label are looked up only for a four-subkey key on an aggregate
					// container. In every other case null is passed to addContent for those three
					// elements.
					if(fieldKey.numSubKeys() == 4 && dataContainer instanceof AggregateDataContainer){
						AggregateDataContainer aggregateDataContainer = (AggregateDataContainer)dataContainer;					
						HTMLDataContainer htmlDataContainer = aggregateDataContainer.getHTMLDataContainer();
						// The key's field element id picks the page element, and that element's
						// own id is then used to read the current value from the HTML data
						// container.
						BaseElement fieldElement = aggregateDataContainer.getPage().getBaseElement(fieldKey.getFieldElementId());
						fieldValue = htmlDataContainer.getStringValue(fieldElement.getId());
						fieldId = fieldElement.getId();
						entityLabel = fieldElement.getLabel();
					}
					
					Element valueNode = new Element("Value");
					valueNode.addContent(fieldValue);
					resultNode.addContent(valueNode);
					
					//Field Id
					Element idNode = new Element("Id");
					idNode.addContent(fieldId);
					resultNode.addContent(idNode);
					
					//Entity Label
					Element labelNode = new Element("Label");
					labelNode.addContent(entityLabel);
					resultNode.addContent(labelNode);
					
					Element ruleNode = new Element("Rule");
					ruleNode.addContent(result.getRuleId());
					resultNode.addContent(ruleNode);
					
					Element txNode = new Element("Transaction");
					txNode.addContent(fieldKey.getTransactionId());
					resultNode.addContent(txNode);
										
					Element pgNode = new Element("Page");
					pgNode.addContent(fieldKey.getPageId());
					resultNode.addContent(pgNode);
					
					// A key with three parts gets a Section element but no Field; a key with two
					// parts gets neither.
					if (fieldKey.getPartCount() > 2) {
						Element sectNode = new Element("Section");
						sectNode.addContent(fieldKey.getPageElementId());
						resultNode.addContent(sectNode);
					}

					if (fieldKey.getPartCount() > 3) {
						Element fieldNode = new Element("Field");
						fieldNode.addContent(fieldKey.getFieldElementId());
						resultNode.addContent(fieldNode);
					}
					
				}
			}
			
		}
		return new Document(root);
	}
	
	/**
	 * Null in gives null out. The ampersand is replaced first so the entities added by the later
	 * replacements are not escaped again, e.g. "<a&b>" becomes "&lt;a&amp;b&gt;".
	 */
	public static String escape(String text) {
		if (text == null) {
			return null;
		}
		text = text.replace("&", "&amp;");
		// Double quotes become &quot; while apostrophes pass through unchanged.
		text = text.replace("\"", "&quot;");
		text = text.replace("<","&lt;");
		text = text.replace(">","&gt;");
		return text;
	}
}
