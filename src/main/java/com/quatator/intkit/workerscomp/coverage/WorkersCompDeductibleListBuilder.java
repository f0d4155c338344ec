package com.quatator.intkit.workerscomp.coverage;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.utils.text.StringUtilities;

/**
 * Builds a list of values for the deductible amount drop down
 */
public class WorkersCompDeductibleListBuilder extends WorkersCompBaseCoverageListBuilder {

	/**
	 * This grabs the deductible type and limits list entries based on that.
	 */
	@Override
    protected OptionList postGenerate(Context context) {
    	OptionList.Key optionListKey = context.getOptionListKey();
    	String target = optionListKey.getTarget();
    	// Assumes the target starts with state=XX, followed by a comma; for
    	// "state=NY,effectiveDate=..." the state is "NY". A target without a comma after the '='
    	// throws StringIndexOutOfBoundsException.
    	int startStateProvCdPos = target.indexOf('=');
    	int endStateProvCdPos = target.indexOf(',', startStateProvCdPos + 1);
    	String state = target.substring( startStateProvCdPos + 1, endStateProvCdPos );
    	//lookup deductible type
    	String deductibleTypeCodeUniqueId = "deductibleTypeCd-IK" + state;
    	// The chosen deductible type is read from the preconditions field named per state, for
    	// example "deductibleTypeCd-IKNY".
    	String deductibleTypeCd = (String)context.getDataManager().getPreConditions().getFieldValue(deductibleTypeCodeUniqueId, null);

    	OptionList uiList = new OptionList();

    	// With no deductible type chosen yet the amount list stays empty.
    	if (StringUtilities.isEmpty(deductibleTypeCd)) {
    		return uiList;
    	}

    	OptionList normalizedList = getListNormalizer().normalize(context.getGeneratedList());

    	for(OptionEntry backEndOption : normalizedList) {
    		String value = backEndOption.getValue();

    		// Back-end amount values embed the type code, so entries of other types are dropped by
    		// substring match.
    		if (value.contains(deductibleTypeCd)){
    			String displayText = backEndOption.getDisplayText();
    			// For value "X" and text "X 500" the shown text becomes " 500".
    			displayText = displayText.replace(value, ""); //Remove the value from the display text
    			OptionEntry uiOptionEntry = new OptionEntry(value, displayText);

    			uiList.add(uiOptionEntry);

    		}
    	}

    	return uiList;
    }
}
