package com.quatator.intkit.workerscomp.coverage;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds a list of values for the deductible type drop down
 */
public class WorkersCompDeductibleTypeListBuilder extends WorkersCompBaseCoverageListBuilder {

	private final WorkersCompDeductibleHelper deductibleHelper = new WorkersCompDeductibleHelper();


	/**
	 * This uses the DeductibleHelper parsing of the coded list info
	 * from the back-end to display a UI-specific deductible type list.
	 *
	 */
	@Override
	protected OptionList postGenerate(Context context) {
	    OptionList backendList = context.getGeneratedList();
		OptionList normalizedList;
		// Insertion-ordered set so each ui type appears once, in back-end order, even when several
		// back-end values map to it.
		Set<String> optionEntryTracker = new LinkedHashSet<>();

		normalizedList = getListNormalizer().normalize(backendList);

		OptionList uiList = new OptionList();

		for (OptionEntry backEndOption : normalizedList) {
			// Throws IllegalArgumentException for any back-end value no ui type matches, failing
			// the whole list.
			OptionEntry optionEntry = deductibleHelper.getDeductibleTypeUIOptionEntry(backEndOption.getValue());

			if (optionEntry != null && !optionEntryTracker.contains(optionEntry.getValue())){
				uiList.add(optionEntry);
				optionEntryTracker.add(optionEntry.getValue());
			}
		}

		return uiList;
	}


	/**
	 * Boolean value: Does the state have deductibles?
	 * @param stateProvCd The state code; when null the controlling state of the policy is used.
	 * @return Returns boolean.
	 */
	public static boolean hasDeductibles(String stateProvCd){
		return WorkersCompDeductibleHelper.hasDeductibles(stateProvCd);
	}
}
