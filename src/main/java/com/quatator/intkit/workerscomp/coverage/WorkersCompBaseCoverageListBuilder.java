/*
 * Builds workers comp coverage option lists from a back-end coverage call. callBackendProvider
 * asks CoveragesProvider for the coverage list, using the state, coverage code and effective date
 * from the context. generateList turns the returned DOM response into an OptionList, which
 * subclasses then filter in postGenerate.
 */
package com.quatator.intkit.workerscomp.coverage;

import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.core.product.BaseListBuilder;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.product.CoveragesProvider;
import com.quatator.service.v100.product.PolicyLine;
import com.quatator.service.v100.product.ProductCode;

import java.text.ParseException;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.w3c.dom.Document;

/**
 * This class provides the base functionality of an option list builder for the workers comp product related code lists
 */
public class WorkersCompBaseCoverageListBuilder extends BaseListBuilder {


	@Override
	protected Response callBackendProvider(Context context) throws ServiceException, ParseException, com.quatator.security.exception.SecurityException {
		CoveragesProvider covSetProvider = new CoveragesProvider();
		String state = context.getStringParameterValue("state");
		String covCode = context.getStringParameterValue("covCode");

		return covSetProvider.getCoverageList(ProductCode.WORK, PolicyLine.WORK, state, makeEffectiveDate(context), covCode, null, null);
	}
	
	@Override
	protected OptionList generateList(Context context) {
		OptionList theList = new OptionList();
		// Registered on the context before filling, so later steps read this same instance via
		// getGeneratedList.
		context.setGeneratedList(theList);

		Response standardResponse = context.getDataResponse();
		Document response = (Document)standardResponse.getResponse();
		
		org.jdom2.Document responseDoc = XMLConverter.asJDOMDocument( response );
		
		// Children are matched in the root's namespace; elements in another namespace are skipped.
		Namespace ns = responseDoc.getRootElement().getNamespace();
		
		Element sourceRoot = responseDoc.getRootElement();
		
		List<Element> optionLists = sourceRoot.getChildren("optionList", ns);
		
		if (optionLists != null && !optionLists.isEmpty()){
			// Only the first optionList is read; any further ones are ignored.
			List<Element> options = optionLists.get(0).getChildren("option", ns);
			
			if (options != null){
				for(Element codeOption : options ){
					
					theList.add(buildEntry(context, codeOption));
				}
			}
		}
		
		return theList;
	}
	
	@Override
	protected String getCacheName(Context context){
		// Uses this base class's name rather than getClass(), so the deductible subclasses share
		// one cache name.
		return WorkersCompBaseCoverageListBuilder.class.getName();
	}

}
