package com.quatator.intkit.core.tdp;

import com.quatator.domXML.widgets.LOBCode;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.service.v100.product.QuestionSetType;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.builtin.XMLTransactionDefinitionProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

/**
* This class definition provider is used to load Turnstile question sets specified by specific page id.
*/
public class BaseIKTransactionDefinitionProvider extends XMLTransactionDefinitionProvider {

  private static final long serialVersionUID = -6505046718696525383L;

  protected boolean isPageOfInterest(String pageId) {
    // Pages with id "location" count as question set pages even though the id is not itself a
    // question set type name; they map to QuestionSetType.Location below.
    return QuestionSetType.oneOf(pageId) || "location".equals(pageId);
  }

  protected QuestionSetType getQuestionSetType(String pageId) {
    if (QuestionSetType.oneOf(pageId)) {
      return QuestionSetType.valueOf(pageId);
    } else if ("location".equals(pageId)) {
      return QuestionSetType.Location;
    }

    // Callers should test isPageOfInterest first; any page id it rejects ends here.
    throw new IllegalArgumentException(
        "Page id: " + pageId + " does not have a corresponding integration kit question set type.");
  }


  @Override
  public int interestLevelInPage(CompoundKey pageKey, PreConditions preconditions) {
    // Only a base level of exactly 2 is raised to 4 for question set pages; every other level,
    // higher or lower, is returned unchanged.
    int interestLevel = super.interestLevelInPage(pageKey, preconditions);
    // raise the interest level for question set pages the base provider is only mildly interested in
    if (interestLevel == 2
        && isPageOfInterest(pageKey.getPageId())) {
      return 4;
    }
    return interestLevel;
  }

  protected LOBCode getLOBCode(Page page, PreConditions preconditions) {
    return LOBCode.getLOBType(this.getLob());
  }

  @Override
  public void alterPage(Page page, PreConditions preconditions) {
    // Question set pages are built entirely from the loaded field sets and never reach the base
    // provider's alterPage; all other pages go only to the base provider.
    if (isPageOfInterest(page.getId())) {

      Element pageXML = page.getPageMetaData();

      // lookup the question set type for the page
      QuestionSetType questionSetType = getQuestionSetType(page.getId());

      // lookup the question set
      List<Element> fieldSets = QuestionSetLoader.getInstance().getQuestionSet(getLOBCode(page, preconditions),
          questionSetType, preconditions);

      // get the pageElement ids for the fieldsets for dynamic content
      Set<String> dynamicFieldsetIds = new HashSet<>();
      for (Element fieldSet : fieldSets) {
        // Field sets without an id attribute add null, which then matches existing pageElements
        // that also lack an id.
        dynamicFieldsetIds.add(fieldSet.getAttributeValue("id"));
      }

      // remove any pageElement with the same fieldset id
      List<Element> existingChildren = pageXML.getChildren("pageElement");
      // Removal goes through the iterator because the list is live page content; removing through
      // the list inside a for-each would throw ConcurrentModificationException.
      for (Iterator<Element> iterator = existingChildren.iterator(); iterator.hasNext();) {
        Element existingChild = iterator.next();
        String id = existingChild.getAttributeValue("id");
        if (dynamicFieldsetIds.contains(id)) {
          iterator.remove();
        }
      }

      // add the dynamic content to the page XML
      for (Element fieldSet : fieldSets) {
        // The loader returns clones, so adding them here moves no elements out of the cached list.
        // Replaced elements are appended at the end of the page, not put back in their old
        // positions.
        pageXML.addContent(fieldSet);
      }

    } else {
      super.alterPage(page, preconditions);
    }
  }

}
