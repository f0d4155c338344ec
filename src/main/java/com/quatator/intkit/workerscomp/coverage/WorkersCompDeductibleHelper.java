package com.quatator.intkit.workerscomp.coverage;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.view.IView;
import com.quatator.domXML.view.ViewRepository;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.intkit.core.product.BaseListBuilder;
import com.quatator.shared.APException;

/**
 * This class provides a convenience method to lookup the deductible type code option entry from the
 * deductible selection field code option list / view field.
 */
public final class WorkersCompDeductibleHelper {

	/**
	 * Static list of ui-side deductible type codes; its values are matched as substrings of
	 * back-end values.
	 */
	private static final OptionList.Key UI_DEDUCTIBLE_TYPE_OPTION_LIST_KEY = new OptionList.Key("xmlreader:workersCompCodeListRef-IK.xml:deductibleTypeCd");
    private final OptionList supportingDeductibleTypeOptionList = OptionsMap.getSingleList(UI_DEDUCTIBLE_TYPE_OPTION_LIST_KEY);

	/**
	 * Finds the ui-based deductible type option entry matching the back-end value.
	 *
	 * This uses **contains** logic: the back-end value only has to contain the ui-based entry value.
	 *
	 * @param searchValue The back-end options entry value to match
	 * @return Returns the entry from the ui-based option list, with the matching code value.
	 *
	 * @throws IllegalArgumentException (runtime) If the entry is not found.
	 */
	public OptionEntry getDeductibleTypeUIOptionEntry(String searchValue) {
		for (OptionEntry entry : supportingDeductibleTypeOptionList ) {

			// First match in list order wins, so a ui value that is a substring of another ui
			// value must come after it to be reachable.
			if (searchValue.contains(entry.getValue())){
				return entry;
			}
		}

		// Never returns null; callers checking for null never see that branch, an unmatched value
		// throws instead.
		throw new IllegalArgumentException( "Unable to resolve deductible type code entry for value: '" + searchValue + "'. From possible option list entries: " + supportingDeductibleTypeOptionList.toString() );
	}


	private static final String CUSTOM = "custom";
	private static final String TARGET = "state=${State},effectiveDate=CommlPolicy.ContractTerm.EffectiveDt,covCode=WC7BenefitsDedCov";
	/**
	 * These shared keys must not be mutated; callers copy them first because getOptionList
	 * rewrites the target in place.
	 */
	private static final OptionList.Key DEDUCTIBLE_TYPE_OPTIONLIST_KEY = new OptionList.Key(CUSTOM,"com.quatator.intkit.workerscomp.coverage.WorkersCompDeductibleTypeListBuilder",TARGET);
	private static final OptionList.Key DEDUCTIBLE_AMOUNT_OPTIONLIST_KEY = new OptionList.Key(CUSTOM,"com.quatator.intkit.workerscomp.coverage.WorkersCompDeductibleListBuilder",TARGET);
	private static final IView DEDUCTIBLE_TYPE_VIEW = ViewRepository.getView("workersCompViews-IK.xml:WorkComp.Employers.Liability.Deductible.TypeCd.IK");
	private static final IView DEDUCTIBLE_AMOUNT_VIEW = ViewRepository.getView("workersCompViews-IK.xml:WorkComp.Employers.Liability.Deductible.IK");

	private static OptionList getOptionList(String stateProvCd, OptionList.Key key) {
		String target = key.getTarget();
		// A null state substitutes the policy controlling state path, so the list builder resolves
		// the state from the data.
		target = target.replace("${State}", (stateProvCd == null) ? "CommlPolicy.ControllingStateProvCd" : stateProvCd);
		key.setTarget(target);
		return BaseListBuilder.getOptionList(key);
	}
	private static String getValueFromView(APDataCollection dataSource, IView view, String state) {
		try {
			//value codes and amounts are indexed by state.
			String workCompRateStateElementPath = "WorkCompLineBusiness.WorkCompRateState[StateProvCd='" + state + "']";
			return view.read(dataSource, null, null, workCompRateStateElementPath);
		} catch (APException apException) {
			throw new IllegalStateException(apException);
		}
	}

	/**
	 * Boolean value: Does the state have deductibles? Uses deductible type state-specific option list.
	 * @param stateProvCd The state code; when null the controlling state of the policy is used.
	 * @return Returns boolean.
	 */
	public static boolean hasDeductibles(String stateProvCd){
		//safe copy before mutating target.
		OptionList.Key deductibleTypeOptionListKeyForState = new OptionList.Key( DEDUCTIBLE_TYPE_OPTIONLIST_KEY.getReader(), DEDUCTIBLE_TYPE_OPTIONLIST_KEY.getSource(), DEDUCTIBLE_TYPE_OPTIONLIST_KEY.getTarget());
		// True when the state-specific deductible type list has at least one entry; an empty list
		// means no deductibles.
		return getOptionList(stateProvCd, deductibleTypeOptionListKeyForState ).size() > 0;
	}

	/**
	 * Gets the back-end display text for the deductible value captured for a view at an element path,
	 *    using a state-specific optionlist.
	 */
	private static String getPrintableValue(final OptionList.Key key, final IView view, final String stateProvCd, final APDataCollection dataSource) {
		final OptionList optionList = getOptionList(stateProvCd, key);
		final String codeValue = getValueFromView(dataSource, view, stateProvCd);
		// Only an exact code match is printed; a stored value missing from the current list yields
		// null.
		final OptionEntry matchingEntry = optionList.findFirstPrecise(codeValue);
		if (matchingEntry != null) {
			return matchingEntry.getDisplayText();
		}
		return null;
	}

	/**
	 * Gets the back-end display text for the deductible type value captured for a view at an element path,
	 *    using a state-specific optionlist.
	 */
	public static String getPrintableDeductibleType(String stateProvCd, APDataCollection dataSource) {
		//safe copy before mutating target.
		OptionList.Key deductibleTypeOptionListKeyForState = new OptionList.Key( DEDUCTIBLE_TYPE_OPTIONLIST_KEY.getReader(), DEDUCTIBLE_TYPE_OPTIONLIST_KEY.getSource(), DEDUCTIBLE_TYPE_OPTIONLIST_KEY.getTarget());

		return getPrintableValue( deductibleTypeOptionListKeyForState , DEDUCTIBLE_TYPE_VIEW, stateProvCd, dataSource);
	}

	/**
	 * Gets the back-end display text for the deductible amount value captured for a view at an element path,
	 *    using a state-specific optionlist.
	 */
	public static String getPrintableDeductibleAmount(String stateProvCd, APDataCollection dataSource) {
		//safe copy before mutating target.
		OptionList.Key deductibleAmountOptionListKeyForState = new OptionList.Key( DEDUCTIBLE_AMOUNT_OPTIONLIST_KEY.getReader(), DEDUCTIBLE_AMOUNT_OPTIONLIST_KEY.getSource(), DEDUCTIBLE_AMOUNT_OPTIONLIST_KEY.getTarget());

		return getPrintableValue( deductibleAmountOptionListKeyForState , DEDUCTIBLE_AMOUNT_VIEW, stateProvCd, dataSource);
	}

}
