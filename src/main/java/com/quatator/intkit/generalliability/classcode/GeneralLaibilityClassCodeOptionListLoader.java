/*
 * Fetches general liability class codes from GLClassCodeProvider and turns each returned option
 * element into an OptionEntry. callBackendProvider makes the service call for the context's
 * effective date, and buildEntry maps one option element at a time. Each entry's value is the
 * four-part tilde string that GeneralLiabilityClassCodeCorrector splits, and its title is the
 * class code that the corrector's binary search compares.
 */
package com.quatator.intkit.generalliability.classcode;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.intkit.core.product.BaseListBuilder;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.text.StringUtilities;
import com.quatator.service.v100.gl.GLClassCodeProvider;

import java.text.ParseException;

import org.jdom2.Element;

/**
 * Builds the GL class code option list from the GL class code service.
 * 
 * Each option entry value is delimited by single tildes as follows:
 * Class Code | class code id | premium basis code | description
 */
public class GeneralLaibilityClassCodeOptionListLoader extends BaseListBuilder {

	@Override
	protected Response callBackendProvider(Context context) throws ServiceException, ParseException,
			com.quatator.security.exception.SecurityException {
		LOGGER.info("Initiating WC class code integration service to run for input key: "
				+ context.getCacheKey().toString());
		User user = UserFactory.create(context.getDataManager().getSecurityProfile());

		GLClassCodeProvider provider = new GLClassCodeProvider(user);
		// The coverage name is fixed, so every list built here holds premises/operations and
		// products/completed-operations class codes.
		return provider.getClassCodes(makeEffectiveDate(context),"PremisesOperationsAndProductsCompletedOperations");


	}

	@Override
	protected OptionEntry buildEntry(Context context, Element classCodeOption) {
		String description = classCodeOption.getText();
		String delimitedCodeValue = classCodeOption.getAttributeValue("value");
		String id = classCodeOption.getAttributeValue("id");

		// The value attribute carries named segments separated by semicolons. For example,
		// "ClassCode:1592;PremiumBasisCd:S" yields classCd "1592" and premiumBasisCd "S". A
		// missing attribute leaves both parts empty.
		String codeValue[] = delimitedCodeValue != null ? delimitedCodeValue.split(";"): new String[] {""};
		String classCd= parseOut(codeValue[0], CLASS_CODE_NAMED_PART);
		String premiumBasisCd= parseOut(codeValue.length > 1 ? codeValue[1] : "",PREMIUM_BASIS_CODE_NAMED_PART);
		StringBuilder codeValueParts = new StringBuilder();
		codeValueParts.append(classCd);
		codeValueParts.append(CLASS_CODE_VALUE_DELIMITER);
		codeValueParts.append(id);
		codeValueParts.append(CLASS_CODE_VALUE_DELIMITER);
		codeValueParts.append(premiumBasisCd);
		codeValueParts.append(CLASS_CODE_VALUE_DELIMITER);
		codeValueParts.append(description);

		StringBuilder displayValueParts = new StringBuilder();
	
		displayValueParts.append(classCd);
		displayValueParts.append(" - ");
		displayValueParts.append(description);

		// The title is the bare class code so that the corrector can binary-search the list and
		// take runs of matching titles.
		return new OptionEntry(codeValueParts.toString(), displayValueParts.toString(),classCd);
	}
	public static final String CLASS_CODE_VALUE_DELIMITER = "~";
	public static final String CLASS_CODE_NAMED_PART = "ClassCode:";
	public static final String PREMIUM_BASIS_CODE_NAMED_PART = "PremiumBasisCd:";
	
	/**
	 * Returns the text after the first occurrence of textToExclude. It returns an empty string
	 * when the input is empty or the prefix is absent, so a malformed segment gives an empty part
	 * rather than an exception.
	 */
	private String parseOut(String strToParse,String textToExclude) {
		String parsedOutput="";
		if(!StringUtilities.isEmpty(strToParse)){			
			int index=strToParse.indexOf(textToExclude);			
			if(index> -1){				
				parsedOutput=strToParse.substring(index + textToExclude.length());
				}			
		}		
		return parsedOutput;
		
	}
}
