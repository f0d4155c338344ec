package com.quatator.intkit.generalliability.coverage;

import com.quatator.customlists.OptionListCache;
import com.quatator.customlists.OptionListCacheManager;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.intkit.core.product.BaseListBuilder;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.product.CoveragesProvider;
import com.quatator.service.v100.product.PolicyLine;
import com.quatator.service.v100.product.ProductCode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.w3c.dom.Document;

/**
 * GL customizations for limits
 */
public class GeneralLiabilityBaseCoverageLimitListBuilder extends BaseListBuilder {
	private static final Set<String> COVERAGE_TERMS = createCoverageTerms();
	
	private static Set<String> createCoverageTerms() {
		Set<String> covTerms = new HashSet<String>();
		covTerms.add("PremOpsProdsEachOccurrenceLimit");
		covTerms.add("PersonalAndAdvertisingInjuryLimit");
		covTerms.add("GeneralAggLimit");
		covTerms.add("ProdsCompldOpsAggLimit");
		covTerms.add("PremOpsPDDed");
		covTerms.add("LimitEachEmployeeInt");
		covTerms.add("AggLimitInt");
		covTerms.add("DedInt");
		return covTerms;
	}
		
	@Override
	protected Response callBackendProvider(Context context) throws ServiceException, ParseException,
			com.quatator.security.exception.SecurityException {

		CoveragesProvider covSetProvider = new CoveragesProvider();
		/*
		 * Prepare the request
		 */
		String state = context.getStringParameterValue("state");
		String covCode = context.getStringParameterValue("covCode");
		return covSetProvider.getCoverageList(ProductCode.CGL, PolicyLine.CGL, state, makeEffectiveDate(context), covCode, null, null);
 
	}

	/**
	 * Retrieves the requested option list. The CoveragesProvider returns a set of named option lists; the one whose
	 * id equals the requested covTerm is returned, and the lists for related coverage terms are placed in the
	 * option list cache when the context is cacheable.
	 * 
	 * @param context The context information for the list build process
	 * @return the option list of Limits
	 */
	@Override
	protected OptionList generateList(Context context) {
		// Variables
		Namespace ns;
		
		OptionList theList = new OptionList();
		String covTerm = context.getStringParameterValue("covTerm");
		
		// Without a covTerm parameter an empty list is returned and the backend response is not
		// read.
		if (covTerm == null)
			return theList;
		

			/*
			 * Get the Response document.
			 */
			Response standardResponse = context.getDataResponse();
			Document response = (Document) standardResponse.getResponse();
			org.jdom2.Document responseDoc = XMLConverter.asJDOMDocument(response);
			ns = responseDoc.getRootElement().getNamespace();
			
			/*
			 * Get the intial set of option lists, including the one we need (most likely)
			 */
			Element sourceRoot = responseDoc.getRootElement();
			List<Element> optionLists = sourceRoot.getChildren("optionList", ns);
		
		/*
		 * Iterate over the set of option lists to extract the one we want
		 */
		for (Element optionList: optionLists){
			
			/*
			 * Retrieve the <option/> nodes
			 */
			List<Element> options = optionList.getChildren("option", ns);
			String optionListId = optionList.getAttributeValue("id");

			if (covTerm.equals(optionListId)) {
				// The list is registered as the generated list before it is filled, so the same
				// instance is filled in place; postGenerate reads it back through
				// getGeneratedList.
				context.setGeneratedList(theList); // enable list transforms and filtering.
				for (Element codeOption: options){
					theList.add(buildEntry(context, codeOption));
				}
				
			} else {
				/*
				 * This list was provided simply as a result of querying for the limits on a related coverage
				 */
				if (this.isCacheable(context) && COVERAGE_TERMS.contains(optionListId)) {
					OptionListCache.Key cacheKey = makeKey(context, covTerm, optionListId);

					OptionListCache optionListCache = OptionListCacheManager.getInstance().getOptionListCache(this.getCacheName(context));
			
					OptionList cachedList = optionListCache.get(cacheKey);
					if (cachedList == null) {
						cachedList = new OptionList();
						for (Element codeOption: options){
							cachedList.add(buildEntry(context, codeOption));
						}
						optionListCache.put(cacheKey, cachedList);
					}
				}
			}
		}

		return theList;
	}

	/**
	 * Copies the current cache key part by part, replacing every part equal to covTerm with
	 * newCovTerm; all other parts keep their order.
	 */
	private OptionListCache.Key makeKey(Context context,  String covTerm, String newCovTerm) {
		OptionListCache.Key existingKey = context.getCacheKey();
		OptionListCache.Key cacheKey = new OptionListCache.Key();
		
		for (int i =0; i < existingKey.getPartCount(); i++) {
			String part = existingKey.getPart(i);
			if (part.equals(covTerm)) 
				part = newCovTerm;
			cacheKey.addPart(part);
		}
		return cacheKey;
	}

	@Override
	protected String getCacheName(Context context) {
		return GeneralLiabilityBaseCoverageLimitListBuilder.class.getName();
	}

	/**
	 * GL Product customization:<br /> 
	 * - When the covTerm is 'GeneralAggLimit' or 'ProdsCompldOpsAggLimit', only the aggregate limits allowed for the
	 *   selected each occurrence limit are kept, in descending order of amount.
	 * @param context
	 * @return the filtered option list
	 */
	@Override
	protected OptionList postGenerate(Context context) {
		// getConfigurationValue("covTerm") is assumed non-null here; the filter applies only to
		// the two aggregate limit terms.
		if (
					context.getConfigurationValue("covTerm").equalsIgnoreCase("GeneralAggLimit") || 
					context.getConfigurationValue("covTerm").equalsIgnoreCase("ProdsCompldOpsAggLimit")
			) {

			// The each occurrence limit is read as a string with "" as default; an unmatched value
			// leaves the copy unfiltered and in its original order.
			String occLimit = (String)context.getDataManager().getPreConditions().getFieldValue("GeneralLiabilityLineBusiness.LiabilityInfo.CommlCoverage[CoverageCd='EAOCC'].Limit.FormatInteger", "");
	

			// Filtering works on a copy so the generated list itself is left unchanged.
			OptionList copy = new OptionList(context.getGeneratedList());
			
			
			if (occLimit.equalsIgnoreCase("25000")) {
				String keep[] = {"50000","100000","200000","300000"};
				removeOptions(copy, keep);
				
			}
			if (occLimit.equalsIgnoreCase("50000")) {
				String keep[] = {"50000","100000","200000","300000","500000","600000"};
				removeOptions(copy, keep);
				
			}
			if (occLimit.equalsIgnoreCase("100000")) {
				String keep[] = {"100000","200000","300000","500000","600000","1000000"};
				removeOptions(copy, keep);
				
			}
			if (occLimit.equalsIgnoreCase("200000")) {
				String keep[] = {"200000","300000","500000","600000","1000000","1500000","2000000"};
				removeOptions(copy, keep);
				
			}
			if (occLimit.equalsIgnoreCase("300000")) {
				String keep[] = {"300000","500000","600000","1000000","1500000","2000000","2500000","3000000"};
				removeOptions(copy, keep);
				
			}
			if (occLimit.equalsIgnoreCase("500000")) {
				String keep[] = {"500000","600000","1000000","1500000","2000000","2500000","3000000","4000000","5000000"};
				removeOptions(copy, keep);				
			}
			if (occLimit.equalsIgnoreCase("1000000")) {
				String keep[] = {"1000000","1500000","2000000","2500000","3000000","4000000","5000000","10000000"};
				removeOptions(copy, keep);
				
			}
			if (occLimit.equalsIgnoreCase("1500000")) {
				String keep[] = {"1500000","2000000","2500000","3000000","4000000","5000000","10000000"};
				removeOptions(copy, keep);				
			}
			if (occLimit.equalsIgnoreCase("2000000")) {
				String keep[] = {"2000000","2500000","3000000","4000000","5000000","10000000"};
				removeOptions(copy, keep);
				
			}
			if (occLimit.equalsIgnoreCase("3000000")) {
				String keep[] = {"3000000","4000000","5000000","10000000"};
				removeOptions(copy, keep);
				
			}
			if (occLimit.equalsIgnoreCase("4000000")) {
				String keep[] = {"4000000","5000000","10000000"};
				removeOptions(copy, keep);				
			}
			if (occLimit.equalsIgnoreCase("5000000")) {
				String keep[] = {"5000000","10000000"};
				removeOptions(copy, keep);				
			}
			
			if (occLimit.equalsIgnoreCase("10000000")) {
				String keep[] = {"10000000","20000000"};
				removeOptions(copy, keep);				
			}

			
			return copy;
		}
		
		return super.postGenerate(context);
	}
	/**
	 * Remove the not accepted options
	 * @param copy
	 * @param keep
	 * @return the filtered list, reordered by descending amount
	 */
	private OptionList removeOptions(OptionList copy, String[] keep) {
		List<OptionEntry> optionEntriesToRetain = new ArrayList<OptionEntry>();
		
		
		for (String entry: keep) {
			// A kept value missing from the lookup map adds null, which retainAll simply ignores.
			optionEntriesToRetain.add(copy.getLookupMap().get(entry));
		}
		
		copy.retainAll(optionEntriesToRetain);
		
		// The keys are ordered as amounts, largest first, so "1000000" sorts above "500000".
		Map<String,OptionEntry> treeMap = new TreeMap<>((a, b) -> Long.valueOf(b).compareTo(Long.valueOf(a)));
		treeMap.putAll(copy.getLookupMap());
		
		// Lookup map entries with the same key collapse in the tree map, so duplicate keys leave a
		// single entry after the rebuild.
		copy.clear();
		copy.addAll(new ArrayList<OptionEntry>(treeMap.values()));
		
		return copy;
	}

	
}
