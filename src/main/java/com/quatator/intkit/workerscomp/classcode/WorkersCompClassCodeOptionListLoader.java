package com.quatator.intkit.workerscomp.classcode;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.core.product.BaseListBuilder;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.v100.wc.WCClassCodeProvider;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;

import java.text.ParseException;

import org.jdom2.Element;

/**
 * Builds the workers comp class code list, either from the class code service or, when
 * fetchFromRateClass is configured, from the rate classes already in the data collection.
 */
public class WorkersCompClassCodeOptionListLoader extends BaseListBuilder {

	/**
	 * Name of the USLH field read from the preconditions in {@link #setParameters} and of the parameter it is passed on as.
	 */
	private static final String USLH_PARAM = "USLH";
	/**
	 * Configuration value name indicating that the list should be built from the rate classes in the data collection instead of calling the class
	 * code service.
	 */
	protected static final String FETCH_FROM_RATE_CLASS = "fetchFromRateClass";
	/**
	 * Delimiter between the class code, id and description in the value of an option entry.
	 */
	public final static String CLASS_CODE_VALUE_DELIMITER = "~";

	@Override
	protected boolean setParameters(Context context) {
		boolean parametersSet = super.setParameters(context);
		if (parametersSet) {
			// pick up the USLH value if available so it can be passed along to the class code service
			String uslh = (String) context.getDataManager().getPreConditions().getFieldValue(USLH_PARAM, null);
			if (!StringUtilities.isEmpty(uslh)) {
				context.setParameter(USLH_PARAM, uslh, true);
			}
		}
		return parametersSet;
	}

	/**
	 * This invokes the class code web service request processing component.
	 *
	 */
	@Override
	protected Response callBackendProvider(Context context) throws ServiceException, ParseException, com.quatator.security.exception.SecurityException {
		// In rate class mode no service call is made, and generateList builds the list from the
		// data collection instead.
		if (context.getConfigurationValue(FETCH_FROM_RATE_CLASS) != null){
			LOGGER.info("Return null, fetch from rate class ");
			return null;
		}
		LOGGER.info("Initiating WC class code integration service to run for input key: " + context.getCacheKey().toString());
		User user = UserFactory.create(context.getDataManager().getSecurityProfile());
		WCClassCodeProvider provider = new WCClassCodeProvider(user);
		String stateProvCd = context.getStringParameterValue("state");
		String uslh = context.getStringParameterValue(USLH_PARAM);
		String classCodeType = null;
		// only a value of '1' selects the USLH class code type
		if ("1".equals(uslh)) {
			classCodeType = "USLH";
		}
		return provider.getClassCodes(stateProvCd, makeEffectiveDate(context), classCodeType, null, false, false);
	}

	@Override
	protected OptionEntry buildEntry(Context context, Element classCodeOption) {
		// display text is exactly as in the element
		String displayText = classCodeOption.getText();
		// the value, id and description attributes are extracted from the Element structure
		String codeValue = classCodeOption.getAttributeValue("value");
		String id = classCodeOption.getAttributeValue("id");
		String description = classCodeOption.getAttributeValue("description");
		StringBuilder codeValueParts = new StringBuilder();
		codeValueParts.append(codeValue);
		codeValueParts.append(CLASS_CODE_VALUE_DELIMITER);
		codeValueParts.append(id);
		codeValueParts.append(CLASS_CODE_VALUE_DELIMITER);
		codeValueParts.append(description);
		// the displayed text is the class code, a hyphen and the element text
		StringBuilder displayValueParts = new StringBuilder();
		displayValueParts.append(codeValue);
		displayValueParts.append(" - ");
		displayValueParts.append(displayText);
		// The value is "code~id~description", which the corrector splits by position. Nulls become
		// the text "null". The title is the bare code, which is what the corrector sorts and
		// searches on.
		return new OptionEntry(codeValueParts.toString(), displayValueParts.toString(), codeValue);
	}

	@Override
	protected boolean isCacheable(Context context) {
		// When the setting is absent, caching follows the base builder. When it is present, any
		// value other than "true" (ignoring case) turns caching off.
		if (context.getConfigurationValue(FETCH_FROM_RATE_CLASS) == null){
			// Will use the cache depending on how the list builder is configured.
			return super.isCacheable(context);
		}
		// If fetchFromRateClass is configured, the list is cacheable only when its value is "true".
		return Boolean.parseBoolean(context.getConfigurationValue(FETCH_FROM_RATE_CLASS));

	}

	/**
	 * If 'fetchFromRateClass' is configured, creates the class codes from the rate classes of the current state in the data collection.
	 * Otherwise the list is generated the usual way.
	 */
	@Override
	protected OptionList generateList(Context context) {
		if (context.getConfigurationValue(FETCH_FROM_RATE_CLASS) != null){
			try {
				String state = context.getStringParameterValue("state");
				// The state parameter is put straight into the path predicate, so a quote in it
				// changes the expression.
				String baseElementPath = "WorkCompLineBusiness.WorkCompRateState[StateProvCd='"+state+"'].WorkCompLocInfo.WorkCompRateClass";
				final String classCodePath = "RatingClassificationCd";
				final String classDescCdPath = "RatingClassificationDescCd";
				final String classDescPath = "RatingClassificationDesc";
				
				APDataCollection collection = context.getDataManager().getAPDataCollection();
				ElementPathExpression elementPath = new ElementPathExpression(baseElementPath);
				IdIterator it = new IdIterator(elementPath, collection.getName());
				OptionList theList = new OptionList();
				// The list is registered with the context before it is filled, and entries are
				// added in document order.
				context.setGeneratedList(theList);
				int[] idArray;
				while ((idArray = it.findNext(collection)) != null) {
					String classCode = collection.getFieldValue(baseElementPath+"."+classCodePath, idArray,"");
					String classDescCd = collection.getFieldValue(baseElementPath+"."+classDescCdPath, idArray,"");
					String classDesc = collection.getFieldValue(baseElementPath+"."+classDescPath, idArray,"");

					//Create element in the format required by buildEntry()
					Element classCodeOption = new Element("Option");
					// The display text repeats the code, and buildEntry prefixes the code again.
					// For example, code 8810 with "Clerical" is shown as "8810 - 8810 Clerical".
					classCodeOption.setText(classCode + " " +classDesc);
					classCodeOption.setAttribute("id", classDescCd);
					classCodeOption.setAttribute("value", classCode);
					classCodeOption.setAttribute("description", classDesc);
					theList.add(buildEntry(context,classCodeOption));
				}
				return theList;
			} catch (APException e) {
				// APException is not declared by generateList, so it is wrapped as an unchecked
				// exception.
				throw new IllegalStateException(e);
			}
		}
		return super.generateList(context);
	}

}
