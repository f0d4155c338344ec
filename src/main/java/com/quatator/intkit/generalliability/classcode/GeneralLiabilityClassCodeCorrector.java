package com.quatator.intkit.generalliability.classcode;

import com.quatator.data.IndexManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.CorrectiveActionAudit;
import com.quatator.data.corrections.IDataValueCorrector;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.key.MultiPartKey;
import com.quatator.locale.LocaleStore;
import com.quatator.service.text.StringUtilities;
import com.quatator.trandef.validation.ValidationResult;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;

/**
 *  Finds the best possible match between a field's value and a list of options contained within a field's 
 * "select" list.  The best match is determined by a percentage
 * match of constituent words.  In cases where there are more than one option entry with value containing
 * delimited constituent fields (e.g. classcode, classcode description etc.), the word matching 
 * is performed on a segment of the compound value.
 * <pre>
 * Example usage:
 * 
 * <correction
  name="GL_ClassCode_GC1_Correction"
  correctorClass="com.quatator.intkit.generalliability.classcode.GeneralLiabilityClassCodeCorrector"
  relatedValidationRuleName="GC0001,GC0003"
  optionListReferenceTag="${ROOT}.GeneralLiabilityLineBusiness.LiabilityInfo.CommlCoverage[0].ClassCodeData.WorkersCompDescCode.FilterList"  
  />
  
  <text name="GL_CC_GC1_Text" scope="extreme">
  	<string>We have made the following corrections to your FEIN. Please review and correct.</string>
  </text>
&nbsp;  
  <field
		name="GL_ClassCode_GC1"
		correctionLabel="GL_CC_GC1_Text"
        caption="GL_ClassCode_caption"
        xpath="this.NAICCode"
        controlname="GL_ClassCode_GC1"
        requiredRT="false"
        readonly="false"
        type="selectlist"
        optionListRT="Class_Code_Dynamic_List"
        optionListReferenceTag="${ROOT}.GeneralLiabilityLineBusiness.LiabilityInfo.CommlCoverage[0].ClassCodeData.WorkersCompDescCode.FilterList"/>

    
    </correction>
&nbsp;
 * &lt;!-- reference tag for option list created by 'GeneralLaibilityClassCodeOptionListLoader' --&gt;
	 &lt;optionlist id="GLClassCode_List" cachetimeout="##cache_timeout##"&gt;
			&lt;argument	value="/GeneralLiabilityLineBusiness.LiabilityInfo.CommlCoverage[0]/ClassCodeData/AppliesToLocationReferenceNum" id="LocNumber" /&gt;
			&lt;argument	value="/InsuredOrPrincipal.ItemIdInfo.InsuredOrPrincipalCd" id="Product" /&gt;
			&lt;argument	value="/GeneralLiabilityLineBusiness.LiabilityInfo.CommlCoverage[0]/CoverageCd" id="CoverageCd" /&gt;
			&lt;argument	value="/Location[Addr/AddrTypeCd='PhysicalLocation'].Addr/City" id="City" /&gt;
			&lt;argument	value="/Location[Addr/AddrTypeCd='PhysicalLocation'].Addr/StateProvCd" id="State" /&gt;
			&lt;argument	value="/GeneralLiabilityLineBusiness.LiabilityInfo.CommlCoverage[0]/ClassCodeData/ClassificationCd" id="KeyWord" /&gt;
		&lt;/optionlist&gt;
 * </pre>
 *<em> Description of related attributes to incorporate into the Corrector element</em>:
 *<em> attribute<em> --> minWordMatchPct
 *<em>description</em> --> Specifies the minimum word match percentage value to look for, e.g., 50.  If this attribute is omitted
 * from the Corrector element, the value of 50.0 percent will be applied by default. 
 */
public class GeneralLiabilityClassCodeCorrector implements IDataValueCorrector {
	/**
	 * default minimum percentage of matching words that constitute a close enough match between the value being searched from and candiates from the option list,
	 * a match of fifty percent would allow seven of fourteen words to be considered a good match.
	 */
	private static final double DEFAULT_MIN_PERCENTAGE_OF_MATCHED_WORDS_REQUIRED = 50.0;
	
	/** multiplier used to express the word match ratio as a percentage */
	private static final double ONE_HUNDRED = 100.0;

	
	/** value used in splitting the delimited classcode value and accessing the description segment */
	private static final int DESCRIPTION_INDEX = 3;
	
	/** value used in splitting the delimited classcode value and accessing the classCode segment */
	private static final int CLASS_CODE_INDEX = 0;
	
	/** minimum number of constituent parts anticipated in the classocde value */
	private static final int MINIMUM_PART_COUNT_FOR_CLASS_CODE = 4;
	
	/** regex for splitting descriptions into words, i.e. splits on any run of characters that are not a word character, comma, line feed or carriage return */
	private static final String NOT_WORD_CHARACTERS = "[^\\w,\\n,\\r]+";

	//===================================== static classes
	/**
	 * Simple comparator used only by the binary search to find a sub-set range item matching the class code.
	  */
	private static class ClassCodeOptionEntryComparator implements Comparator<OptionEntry> , Serializable {
		private static final long serialVersionUID = 1598238885625590554L;

		@Override
		public int compare(OptionEntry o1, OptionEntry o2) {
			return o1.getTitle().compareTo(o2.getTitle());
		}
		
	}
	/**
	 * Utility class which makes a multi-part key out of a delimited option entry value, or natural key
	 */
	private static final class ClassCodeParts extends MultiPartKey {
		private static final long serialVersionUID = -2580350996465674342L;

		/**
		 * Splits the tilde delimited value into its parts.
		 * @param parts the tilde delimited value
		 */
		private ClassCodeParts(String parts){
			super("~");
			// The limit of -1 keeps trailing empty strings, so a value ending in an empty description
			// still yields four parts.
			for (String part : parts.split("~", -1)){
				addPart(part);
			}
		}
	}
	//===================================== static fields
	/**
	 * Caches a class code comparator for use in performing binary search
	 */
	private final static Comparator<OptionEntry> CLASS_CODE_ENTRY_COMPARATOR = new ClassCodeOptionEntryComparator();
	
	/**
	 * Shared empty option list returned when no class code matches
	 */
	private final static OptionList NULL_OPTION_LIST = new OptionList();

	public GeneralLiabilityClassCodeCorrector() {
		super();
	}

	/**
	 * Retrieves the OptionList associated with the field attached to the corrector.
	 * @param correctionElement - the correction element attached to the field element
	 * @param sourceDataContainer - the corrective change is made to the source data container
	 * @return the option list associated with the field
	 */
	private OptionList getOptionList(CorrectionElement correctionElement, AggregateDataContainer sourceDataContainer) {
		BaseElement baseElement = correctionElement.getParent();
		if (baseElement instanceof BaseListElement){
			// The index manager state is changed while the list is built and restored in the
			// finally block, even if the lookup throws.
			IndexManager indexManagerRestorePoint = sourceDataContainer.setIndexManagerState(true);
			try{
				BaseListElement baseListElement = (BaseListElement) baseElement;
				// Get the current option list reference tag value of the field.
				String listReferenceTag = baseListElement.getOptionListReferenceTag();
				
				// Get the reference tag from the correction element's attribute, if any.
				String correctionListReferenceTag =  correctionElement.getCorrectionXMLElement().getAttributeValue("optionListReferenceTag");
				if (correctionListReferenceTag != null){
					// When a reference tag is found attached to the corrector, set the field
					// to use the specified reference tag while building the list.
					baseListElement.setOptionListReferenceTag(correctionListReferenceTag);
				}
				// Look up the option list for the field's current reference tag.
				OptionList list = OptionsMap.getOptionsList(OptionList.Key.parse(baseListElement.getOptionListReferenceTag()), baseListElement);
				// The field's own reference tag is put back so the override only affects this
				// lookup; an exception in the lookup skips this restore.
				if (correctionListReferenceTag != null){
					// If the 'correctionListReferenceTag' value was employed, set the field back to it's default tag value.
					baseListElement.setOptionListReferenceTag(listReferenceTag);
				}
				return list;
			}finally {
				sourceDataContainer.restoreIndexManagerState(indexManagerRestorePoint);
			}
		} else {
			throw new IllegalArgumentException("A Correction element of type '" + correctionElement.getType() + "' can only be related to a field element whose type is " +
					"selectlist or filterlist");
		}
	}

	/**
	 * Returns the sub-set of the provided master list of class codes where the list's elements match the provided search class code.
	 * @param optionList the master list of class code options, sorted by title
	 * @param searchClassCode the class code to look for
	 * @return the sub-set of the provided master list of class codes where the elements match the provided search class code.  An empty list
	 * is returned if no such sub-list is found. 
	 */
	private OptionList selectOptionsByClassCode(OptionList optionList, String searchClassCode) {
		/*
		 * This implementation relies on the master list's elements having already been sorted by their title values, and
		 * further, that the element entry's title value is the class code.
		 */
		OptionEntry key = new OptionEntry(searchClassCode, searchClassCode, searchClassCode);
		// Collections.binarySearch needs the list sorted by title; on an unsorted list the result
		// is undefined and matches may be missed.
		int match = Collections.binarySearch(optionList, key, CLASS_CODE_ENTRY_COMPARATOR);
		if (match < 0){
			return NULL_OPTION_LIST;
		}
		// If this point is reached, at least one match to the class code is found.  Because the class 
		// code options are sorted by their titles, any sub-set list the might exist will stay in contiguous
		// sort positions in the master list.  For example, class codes might include '1592', '1801' and '1851'.
		// Finding class codes matching '1592' just means finding all contiguous matches. Find the first
		// such match by looking "above" (i.e. upstream) of the first match.
		for(int search = match - 1; search >= 0; search--){
			OptionEntry entry = optionList.get(search);
			if (!entry.getTitle().equals(searchClassCode)){
				break;
			}
			match = search;
		}
		// 'match' should now be pointing at the first occurrence of the 'searchClassCode' in the master list.  Build the
		// sub-list by adding found matching options.
		OptionList returnList = new OptionList();
		
		int size = optionList.size();
		for(int ix = match; ix < size ; ix++){
			OptionEntry entry = optionList.get(ix);
			if (!entry.getTitle().equals(searchClassCode)){
				break;
			}
			returnList.add(entry);
		}
		return returnList;
	}

	/**
	 * Obtains the percentage of words in the provided option list entry's description
	 * that also occur in the description provided by the search parameter.
	 * @param candidate
	 * @param searchDescription
	 * @return the percentage of the candidate's description words found in the search description
	 */
	private double getWordMatchPercentage(OptionEntry candidate, String searchDescription){
		MultiPartKey candidateParts = new ClassCodeParts(candidate.getValue());
		
		// Get the candidate's description and lower case it.  Note that the 'searchDescription' value is 
		// assumed to have already be lower-cased.
		String description = candidateParts.getPart(DESCRIPTION_INDEX).toLowerCase(LocaleStore.getLocale());
		
		// Split on every run of characters that are not a word character, comma, line feed or carriage return
		String[] searchWords = searchDescription.split(NOT_WORD_CHARACTERS);
		String[] candidateWords = description.split(NOT_WORD_CHARACTERS);
		// split returns at least one element for non-empty input, so this zero check mainly covers
		// input made only of delimiters; an empty description still splits to one empty word.
		if ((searchWords.length == 0) || (candidateWords.length) == 0){
			// The search description or candidate's description are empty, return a 0% match.
			return 0.0;
		}
		int matches = 0;
		for (String candidateWord : candidateWords){
			for(String searchWord : searchWords){
				if (candidateWord.equals(searchWord)){
					//-- matching word found, add one to the matches and move on to the next candidate word.
					matches++;
					break;
				}
			}
		}
		// Calculate the percentage match using the candidate's description length as the denominator
		return (matches * ONE_HUNDRED) / candidateWords.length;
	}
	
	/**
	 * Returns as a percentage value, the minumum words matching threshold, found as an attribute of the correction element,
	 * or the default percentage match.
	 * @param correctionElement
	 * @return the minimum word match percentage
	 */
	public double getWordMatchPercentageThreshold(CorrectionElement correctionElement){
		// Get the minimum words matching threshold as a percentage from the correctionElement.  If not provided,
		// use the default value.
		String wordMatchPct = correctionElement.getCorrectionXMLElement().getAttributeValue("minWordMatchPct");
		// A non-numeric minWordMatchPct throws NumberFormatException from Double.parseDouble.
		return StringUtilities.isEmptyOnTrim(wordMatchPct) ?  DEFAULT_MIN_PERCENTAGE_OF_MATCHED_WORDS_REQUIRED : 
			Double.parseDouble(wordMatchPct.trim());
	}
	
	/**
	 * Returns the best match of the provided class code and description to the options in the provided master
	 * list of options loaded as a select list on the supplied correction element.  Returns null if no
	 * option matches the class code, or if several do and none reaches the minimum word match percentage.
	 * @param searchValue - the string representing the concatenation of [class code | classcode id | Premium Basis Code | description]
	 * @param fullOptionList - The master list of all possible options in the select list
	 * @param correctionElement - the corrector attached to the field that contains the class code
	 * @return the best matching option entry from the range of class code options starting with the provided class code
	 */
	private OptionEntry findBestMatch(String searchValue, OptionList fullOptionList, CorrectionElement correctionElement) {
		if (searchValue == null){
			return null;
		}
		// searchValue is split on tildes, so it is expected in the loader's
		// classCd~id~premiumBasisCd~description form.
		MultiPartKey classCodeParts = new ClassCodeParts(searchValue);
		// Start by getting the class code from the provided value, consistent with the format
		String searchClassCode = classCodeParts.getPart(CLASS_CODE_INDEX);
		// Get the sub-set of classCodes list that match the search class code, which may be empty
		OptionList narrowedClassCodeList = selectOptionsByClassCode(fullOptionList, searchClassCode);
		int narrowedSize = narrowedClassCodeList.size();
		
		if (narrowedSize == 0){
			// No matching class codes at all
			return null;
		} 
		if (narrowedSize == 1){
			/* When only one class code match is found, that one is the match. */
			return narrowedClassCodeList.get(0);
		}
		/*
		 * Since more than one item matches the class code, then:
		 * 
		 * 1.) If the provided value has fewer than four parts or an empty description there is no description to compare, so the first
		 * class code match is returned.
		 * 
		 * 2.) Otherwise get the description, which is the fourth part of the MultiPartKey instance.
		 * 
		 * 3.) For each candidate, compute the percentage of its description words found in the search description.
		 * 
		 * 4.) Return the candidate with the highest percentage at or above the minimum threshold, or null if none.
		 */
		if (classCodeParts.getPartCount() < MINIMUM_PART_COUNT_FOR_CLASS_CODE || classCodeParts.getPart(DESCRIPTION_INDEX).isEmpty()){
			/*
			  No description provided; all narrowed options share the class code, so the first one is returned
			 */
			return narrowedClassCodeList.get(0);
		}
		String searchDescription = classCodeParts.getPart(DESCRIPTION_INDEX).toLowerCase(LocaleStore.getLocale());
		double bestWordsMatchPct = 0.0;
		OptionEntry bestMatch = null;
		double minMatchedWordsPercentage = getWordMatchPercentageThreshold(correctionElement);
		
		for(OptionEntry entry : narrowedClassCodeList){
			double wordsMatchedPct = getWordMatchPercentage(entry, searchDescription);
			
			// A candidate exactly at the threshold is kept, since only values below it are
			// skipped.
			if (wordsMatchedPct < minMatchedWordsPercentage){
				// Below the minimum threshold; skip this candidate.
				continue;
			}
			// Strict greater-than keeps the earliest candidate on a tie; the first candidate kept is
			// taken even at 0%, as a threshold of 0 allows.
			if (bestMatch == null || wordsMatchedPct > bestWordsMatchPct){
				bestWordsMatchPct = wordsMatchedPct;
				bestMatch = entry;
			}
		}
		return bestMatch;
	}
	
	/* (non-Javadoc)
	 * @see com.quatator.data.corrections.IDataValueCorrector#correctDataValue(java.lang.String, java.lang.String, java.lang.String, com.quatator.data.containers.AggregateDataContainer, com.quatator.html.elements.CorrectionElement, com.quatator.trandef.validation.ValidationResult, com.quatator.data.containers.TransactionDataContainer, com.quatator.data.containers.TransactionDataContainer, com.quatator.data.corrections.TransactionCorrectionReport)
	 */
	@Override
	public boolean correctDataValue(String uniqueFieldId,
			@SuppressWarnings("unused") String acordDataId, 
			String currentFieldValue,
			AggregateDataContainer sourceDataContainer,
			CorrectionElement correctionElement,
			ValidationResult relatedValidationResult,
			@SuppressWarnings("unused") TransactionDataContainer sourceTransactionDataContainer, 
			@SuppressWarnings("unused") TransactionDataContainer prototypeTransactionDataContainer,
			TransactionCorrectionReport transactionCorrectionReport) {
		OptionList entries =  getOptionList(correctionElement, sourceDataContainer);
		OptionEntry closestEntry = findBestMatch(currentFieldValue, entries, correctionElement);
		if (closestEntry != null){
			// The field is written only when the chosen value differs, so a value already equal to
			// the best match reports no correction.
			if (currentFieldValue == null  ||  !currentFieldValue.equals(closestEntry.getValue())){
				CorrectiveActionAudit caa = sourceDataContainer.setFieldValue(uniqueFieldId, closestEntry.getValue(), transactionCorrectionReport, 
						correctionElement, this, relatedValidationResult,  false);
				return caa.getCorrectiveActionAppliedFlag() == 1;
			} 
		}
	return false;

	}
}
