package com.quatator.intkit.workerscomp.classcode;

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
 * This class is called during the list loading corrections process.
 *
 */
public class WorkersCompClassCodeCorrector implements IDataValueCorrector {

	/**
	 * The default threshold percentage for how many of the words in the class code description must match in order for that class code entry to be
	 * selected as the best match.
	 */
	private static final double DEFAULT_MIN_PERCENTAGE_OF_MATCHED_WORDS_REQUIRED = 50;
	/**
	 * Scales the fraction of matched words to a percentage, so the threshold is in the range 0 to
	 * 100.
	 */
	private static final double ONE_HUNDRED = 100;
	/**
	 * OptionEntry values have three parts in their values: class code, id and class code description in that order.
	 */
	private static final int DESCRIPTION_INDEX = 2;
	private static final int CLASS_CODE_INDEX = 0;
	private static final int MINIMUM_PART_COUNT_FOR_CLASS_CODE = 3;
	/**
	 * Any run of characters other than word characters, commas, newlines or carriage returns splits words.
	 * For example, "and-services" gives "and" and "services", while "exhibits,festivals" stays one
	 * token.
	 */
	private static final String NOT_WORD_CHARACTERS = "[^\\w,\\n,\\r]+";// commas, newlines and carriage returns are not split on either

	/**
	 * Orders option entries by title, so that a list sorted by title can be binary searched by class code.
	 */
	private static class ClassCodeOptionEntryComparator implements Comparator<OptionEntry>, Serializable {

		private static final long serialVersionUID = 3786898378791623866L;

		@Override
		public int compare(OptionEntry o1, OptionEntry o2) {
			// The title holds the bare class code, as set by the loader's buildEntry.
			return o1.getTitle().compareTo(o2.getTitle());
		}

	}

	/**
	 * A class internalizing the logic for parsing out a builtin multi-part key that is embedded in the value of an OptionEntry. These parts are a
	 * class code, an id and a class description, delimited by {@link WorkersCompClassCodeOptionListLoader#CLASS_CODE_VALUE_DELIMITER}
	 *
	 */
	private final static class ClassCodeParts extends MultiPartKey {

		private static final long serialVersionUID = 4969841704812375939L;

		private ClassCodeParts(String parts) {
			// set up the MultiPartKey with the class code delimiter
			super(WorkersCompClassCodeOptionListLoader.CLASS_CODE_VALUE_DELIMITER);
			// pick up the parts from the value part of the OptionEntry; -1 keeps an empty trailing description
			for (String part : parts.split(WorkersCompClassCodeOptionListLoader.CLASS_CODE_VALUE_DELIMITER, -1)) {
				addPart(part);
			}
		}
	}

	private static final Comparator<OptionEntry> CLASS_CODE_ENTRY_COMPARATOR = new ClassCodeOptionEntryComparator();
	/**
	 * A shared empty list is returned when nothing matches, so callers must not add to it.
	 */
	private static final OptionList NULL_OPTION_LIST = new OptionList();

	/**
	 * Retrieves the option list of the BaseListElement that the CorrectionElement is related to for data correction purposes
	 *
	 *
	 * @param correctionElement
	 * @param sourceDataContainer
	 * @return the option list
	 */
	private OptionList getOptionList(CorrectionElement correctionElement, AggregateDataContainer sourceDataContainer) {
		BaseElement baseElement = correctionElement.getParent();
		if (baseElement instanceof BaseListElement) {
			// The index manager state is saved here and restored in finally, even if the list
			// lookup throws.
			IndexManager indexManagerRestorePoint = sourceDataContainer
					.setIndexManagerState(true);
			try {
				BaseListElement baseListElement = (BaseListElement) baseElement;
				// note the original reference tag
				String listReferenceTag = baseListElement.getOptionListReferenceTag();
				// read the optionListReferenceTag attribute off of the correction element
				String correctionListReferenceTag = correctionElement.getCorrectionXMLElement().getAttributeValue(
						"optionListReferenceTag");
				// The correction element may name a different list. The field's own tag is swapped
				// in only for the lookup and then put back.
				if (correctionListReferenceTag != null) {
					// override the optionList reference tag on the field element with that of the correction element
					baseListElement.setOptionListReferenceTag(correctionListReferenceTag);
				}
				// retrieve the list for the field element
				OptionList list = OptionsMap.getOptionsList(OptionList.Key.parse(baseListElement.getOptionListReferenceTag()),
						baseListElement);
				if (correctionListReferenceTag != null) {
					// put back the reference tag
					baseListElement.setOptionListReferenceTag(listReferenceTag);
				}
				return list;
			} finally {
				sourceDataContainer.restoreIndexManagerState(indexManagerRestorePoint);
			}
		} else {
			throw new IllegalArgumentException("A Correction element of type '" + correctionElement.getType()
					+ "' can only be related to a field element whose type is selectlist or filterlist");

		}
	}

	/**
	 * This method uses a binarySearch to locate one value to pick up a contiguous set of list elements that has the same class code. This is why
	 * the List of OptionEntry types must be sorted from the start.
	 *
	 *
	 * @param optionList
	 *            Must be sorted by title
	 * @param searchClassCode
	 * @return a List of OptionEntry values whose title equals the searchClassCode
	 */
	private OptionList selectOptionsByClassCode(OptionList optionList, String searchClassCode) {
		// this is a key to 'pivot' on to get all the matching class code suggestions
		OptionEntry key = new OptionEntry(searchClassCode, searchClassCode, searchClassCode);
		// a negative result means that no entry has this class code
		int match = Collections.binarySearch(optionList, key, CLASS_CODE_ENTRY_COMPARATOR);
		// binarySearch can land on any entry among equal titles, so the scan below walks back to
		// the first one and then forward over the whole run.
		if (match < 0) {
			// return an empty list
			return NULL_OPTION_LIST;
		} else {
			// set search to this first match
			int search = match;
			// start testing below this.
			--search;
			// run while the search index >=0
			for (; search >= 0; --search) {
				OptionEntry entry = optionList.get(search);
				if (entry.getTitle().equals(searchClassCode)) {
					match = search;// move to the first entry with this class code
				} else {
					// we've iterated too far, we ran out of the set of search options
					break;
				}
			}
			// match is now the first entry with this class code
			OptionList returnList = new OptionList();
			// pick up all following options with the same class code
			int size = optionList.size();
			for (int ix = match; ix < size; ++ix) {
				OptionEntry entry = optionList.get(ix);
				if (entry.getTitle().equals(searchClassCode)) {
					returnList.add(entry);
				} else {
					break;
				}
			}
			return returnList;
		}
	}

	/**
	 * Determines the percentage of the words in the description part of the value of the candidate OptionEntry that also occur in the
	 * searchDescription. The value of the candidate has parts delimited by
	 * {@link WorkersCompClassCodeOptionListLoader#CLASS_CODE_VALUE_DELIMITER}; only the third part, the description, is compared, in lower case.
	 *
	 * @param candidate
	 * @param searchDescription
	 * @return the percentage derived from number of words matched to words available in the value part of the candidate OptionEntry
	 */
	private double getWordMatchPercentage(OptionEntry candidate, String searchDescription) {
		ClassCodeParts  candidateParts = new ClassCodeParts(candidate.getValue());
		String description = candidateParts.getPart(DESCRIPTION_INDEX).toLowerCase(LocaleStore.getLocale());
		// split on runs of characters other than word characters, commas, newlines and carriage returns
		String[] searchWords = searchDescription.split(NOT_WORD_CHARACTERS);
		String[] candidateWords = description.split(NOT_WORD_CHARACTERS);
		// Any word of the candidate that appears in the search counts once. Repeats in the
		// candidate each count, so the result can reach 100 but never goes above it.
		if ((searchWords.length == 0) || (candidateWords.length == 0)) {
			return 0;
		}
		int matches = 0;
		for (String candidateWord : candidateWords) {
			for (String searchWord : searchWords) {
				if (candidateWord.equals(searchWord)) {
					++matches;
					break;
				}
			}
		}
		// For example, 2 of 4 candidate words matched gives 50.0, which meets the default
		// threshold of 50.
		return matches * ONE_HUNDRED / candidateWords.length;
	}

	/**
	 * @param correctionElement
	 * @return the value of the minWordMatchPct attribute of {@link CorrectionElement#getCorrectionXMLElement} or
	 *         DEFAULT_MIN_PERCENTAGE_OF_MATCHED_WORDS_REQUIRED if not specified
	 */
	public double getWordMatchPercentageThreshold(CorrectionElement correctionElement) {
		String wordMatchPct = correctionElement.getCorrectionXMLElement().getAttributeValue("minWordMatchPct");
		// A value that is not numeric throws NumberFormatException.
		return StringUtilities.isEmptyOnTrim(wordMatchPct) ? DEFAULT_MIN_PERCENTAGE_OF_MATCHED_WORDS_REQUIRED
				: Double.parseDouble(wordMatchPct.trim());
	}

	/**
	 * Get the nearest OptionEntry value from a sorted list that has a class code match and, where several entries share the class code, the best
	 * description word match at or above the configured threshold.
	 *
	 * @param searchValue
	 *            value to match (such as 4295~980944~Exhibits,Festivals,Auctions,And-Services)
	 * @param optionList
	 *            a sorted list of '~' separated class code values
	 * @param correctionElement
	 *            Hold various properties specifying behavior
	 *
	 * @return the best match, or null if there is no entry with the class code or no description matches well enough
	 */
	private OptionEntry findBestMatch(String searchValue, OptionList optionList, CorrectionElement correctionElement) {
		if (searchValue == null) {
			return null;// indicate that no change to the field value will take place
		}
		ClassCodeParts classCodeParts = new ClassCodeParts(searchValue);
		// the first part in a class code is the actual class code itself
		String searchClassCode = classCodeParts.getPart(CLASS_CODE_INDEX);
		// go get the sub-list that has only the class code that was retrieved
		OptionList narrowedClassCodeList =
				selectOptionsByClassCode(optionList, searchClassCode);
		int narrowedSize = narrowedClassCodeList.size();
		if (narrowedSize == 0) {
			// only if there is absolutely no choice available
			return null;
		} else if (narrowedSize == 1) {
			// if only one choice prevails, that is the choice that is made
			return narrowedClassCodeList.get(0);
		} else if (classCodeParts.getPartCount() < MINIMUM_PART_COUNT_FOR_CLASS_CODE || classCodeParts.getPart(DESCRIPTION_INDEX).isEmpty()) {
			// no description is available to compare, so just return the first value
			return narrowedClassCodeList.get(0);
		}
		String searchDescription = classCodeParts.getPart(DESCRIPTION_INDEX).toLowerCase(LocaleStore.getLocale());
		double bestWordsMatchPct = 0;
		OptionEntry bestMatch = null;
		double minMatchedWordsPercentage = getWordMatchPercentageThreshold(correctionElement);
		// several entries share the class code, so pick the best word match at or above the threshold
		for (OptionEntry entry : narrowedClassCodeList) {
			double wordsMatchedPct = getWordMatchPercentage(entry, searchDescription);
			if (wordsMatchedPct >= minMatchedWordsPercentage) {
				// The comparison is strict, so on a tie the earlier entry is kept. If every entry
				// is under the threshold, the result is null.
				if (bestMatch == null || wordsMatchedPct > bestWordsMatchPct) {
					bestWordsMatchPct = wordsMatchedPct;
					bestMatch = entry;
				}
			}
		}
		return bestMatch;
	}

	/**
	 * correct options with some workers comp specific logic
	 */
	@Override
	public boolean correctDataValue(String uniqueFieldId, String acordDataId, String currentFieldValue, AggregateDataContainer sourceDataContainer,
			CorrectionElement correctionElement, ValidationResult relatedValidationResult, TransactionDataContainer sourceTransactionDataContainer,
			TransactionDataContainer prototypeTransactionDataContainer, TransactionCorrectionReport transactionCorrectionReport) {
		OptionList entries = getOptionList(correctionElement, sourceDataContainer);
		OptionEntry closestEntry = findBestMatch(currentFieldValue, entries, correctionElement);
		if (closestEntry != null) {
			// qualify against accidentally applying the same value that is already there
			if ((currentFieldValue == null) || !currentFieldValue.equals(closestEntry.getValue())) {
				CorrectiveActionAudit caa = sourceDataContainer
						.setFieldValue(uniqueFieldId, closestEntry.getValue(),
								transactionCorrectionReport, correctionElement, this, relatedValidationResult, false);
				// The corrected flag is set only when the container reports an applied flag of 1.
				return caa.getCorrectiveActionAppliedFlag() == 1; // just return what happened
			}
		}
		return false;
	}

}
