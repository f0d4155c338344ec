package com.quatator.intkit.workerscomp.coverage;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.SpecialExpression;
import com.quatator.domXML.view.Field;
import com.quatator.domXML.view.FieldSet;
import com.quatator.domXML.view.IView;
import com.quatator.domXML.view.View;
import com.quatator.shared.APException;
import com.quatator.utils.ReadWriteMap;
import com.quatator.utils.text.StringUtilities;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * View for the workers comp deductible fields. The view content is resolved per state: for each state a
 * state specific view is built whose element paths carry a StateProvCd predicate on WorkCompRateState.
 */
public class WorkersCompDeductibleView implements IView {

	private static final long serialVersionUID = 6980283873425823340L;
	private static final String WORKCOMPRATESTATE = "WorkCompRateState";
	
	private static final class StateSpecificView extends View{
		
		private static final long serialVersionUID = 588503876197143814L;


		private final String state;
		private boolean shouldStartWithNumericValue;
		private static final String STATEPROVCD = "StateProvCd";
		
		private StateSpecificView(String state){
			this.state = state;
		}
		
		/** 
		 * @see com.quatator.domXML.view.IView#init(org.jdom2.Element)
		 */
		@Override
		public void init(Element viewElement) throws APException {
			Element customArgument = viewElement.getChild("customArgument");
			if (customArgument != null) {
				String name = customArgument.getAttributeValue("name");
				if ("startsWithNumericValue".equals(name)) {
					String value = customArgument.getAttributeValue("value");
						shouldStartWithNumericValue = Boolean.parseBoolean(value);
					}
				}
			// Predicates are added to the cloned view element before the base init parses it, so
			// the parsed field paths already carry the state.
			addStateProvCdPredicates(state, viewElement);
			super.init(viewElement);
		}
		
		/**
		 * Given a StateProvCd and an element that contains an elementpath, searches the element path expression for
		 * any instances of "WorkCompRateState" and, where found, adds a StateProvCd = 'state' predicate to that element.
		 * Function works recursively.
		 * This aligns the view with resolving deductibles for state 
		 * @param state A StateProvCd
		 * @param element An element that might contain an element path expression
		 */
		private static void addStateProvCdPredicates(String state, Element element){
			String elementValue = element.getTextTrim();
			if(!StringUtilities.isEmpty(elementValue) && elementValue.contains(WORKCOMPRATESTATE)){
				ElementPathExpression elementPath = new ElementPathExpression(elementValue);
				// Paths that already have a WorkCompRateState predicate are left unchanged.
				if(!elementPath.hasSpecialExpressionFor(WORKCOMPRATESTATE)){
					Iterator<String>iterator = elementPath.getElementHierarchyWithSpecialExpressionsIterator(0);
					StringBuffer stateElementPath = new StringBuffer();
					while(iterator.hasNext()){
						String elementPart = iterator.next();
						if(elementPart.equals(WORKCOMPRATESTATE)){
							// For state NY, WorkCompRateState becomes
							// WorkCompRateState[StateProvCd = 'NY'].
							elementPart+= "[" + STATEPROVCD + " = '" + state + "']";
						}
						APDOMFactory.constructElementPath(stateElementPath, elementPart);
					}
					element.setText(stateElementPath.toString());
				}
			}
			@SuppressWarnings("unchecked")
			List<Element> children = element.getChildren();
			// Recurses into all children, so nested element paths anywhere in the view get the
			// predicate too.
			for(Element child:children){
				addStateProvCdPredicates(state, child);
			}
		}
		
		private static boolean startsWithNumericValue(String value){
			return StringUtilities.isEmpty(value) ? false : (!StringUtilities.isEmpty(value) && Character.isDigit(value.charAt(0)));
		}
		
		private static boolean endsWithNumericValue(String value){
			return StringUtilities.isEmpty(value) ? false : (!StringUtilities.isEmpty(value) && Character.isDigit(value.charAt(value.length()-1)));
		}
		
		/**
		 * Reads out values, preferring the longest value or the fieldset with the most fields.
		 * When startsWithNumericValue is set, the first value starting with a digit is taken; if the last field
		 * of the fieldset is an ID field, the value must also end with a digit.
		 * @param apData The data collection to read from
		 * @param idArray Not used
		 * @param defaultValue Returned when no value is found
		 * @param associatedElementPath Not used
		 * @return The best matching value or the default value
		 * @throws APException
		 */
		@Override
		public String read(APDataCollection apData, int[] idArray, String defaultValue, String associatedElementPath) throws APException {
			FieldSet bestMatchingFieldset = null;
			String bestReturnValue = null;
			// Field sets are tried in declaration order; in numeric mode that order decides which
			// value wins.
			for(FieldSet fieldSet:fieldSets){
				String returnValue = fieldSet.read(apData, null);
				if(!isEmptyValue(returnValue)){
					Field[] fields = fieldSet.getFieldSet();
					Field lastField = fields[fields.length-1];
					// Type code 2 is treated here as an ID field.
					boolean lastFieldIsIDType = lastField.getType() == 2; // ID field type
					if(shouldStartWithNumericValue){
						//we want to ignore the value if the first character is not a digit
						if(startsWithNumericValue(returnValue)){
							if(lastFieldIsIDType){
								if(endsWithNumericValue(returnValue)){ //the value both starts and ends with a digit
									bestReturnValue = returnValue;
									break;
								}
								// Skipped because an ID-typed value here must both start and end
								// with a digit.
								continue;	//The value does not end with a digit and is ignored
							}
							else if (bestMatchingFieldset == null){
								bestReturnValue = returnValue;
								break;
							}
						}
					}
					else{
						// Replaces the current best when the value is longer or the field set has
						// more fields; with no best yet, any non-empty value is taken unless it
						// begins with '['.
						if(bestMatchingFieldset == null || returnValue.length() > bestReturnValue.length() || fieldSet.getFieldSet().length > bestMatchingFieldset.getFieldSet().length){
							//prefer the longer value or the fieldset with more fields
							if(returnValue.charAt(0) == '['){
								//never pick a value that begins with '['
								continue;
							}
							bestMatchingFieldset = fieldSet;
							bestReturnValue = returnValue;

						}
					}
				}
							
			}
			if(isEmptyValue(bestReturnValue)){
				return defaultValue;
			}
			return bestReturnValue;
		}
	}
	
	/**
	 * One view per state, built on first use and reused afterwards.
	 */
	private final ReadWriteMap<String, IView> stateSpecificViewCache = new ReadWriteMap<String, IView>();
	
	private static String deriveState(String associatedElementPath){
		ElementPathExpression elementPath = new ElementPathExpression(associatedElementPath);
		// Needs a WorkCompRateState predicate in the path; without one, predicate is null and
		// getValue throws NullPointerException.
		SpecialExpression predicate = elementPath.getSpecialExpressionByType(WORKCOMPRATESTATE, 3); // predicate type
		return predicate.getValue();
	}
	
	/*
	 *  Given an element path expression that contains a "WorkCompRateState" element with a StateProvCd predicate,
	 *  a state specific view is constructed (and cached per state) that generates element paths containing
	 *  the predicate StateProvCd = 'XX' conditions.
	 */
	private IView getStateSpecificView(String associatedElementPath){
		String state = deriveState(associatedElementPath);
		IView stateSpecificView = stateSpecificViewCache.get(state);
		if(stateSpecificView == null){
			// Cloned so that adding predicates for one state leaves the shared template element
			// unchanged for other states.
			Element stateSpecificViewContent = viewElement.clone();
			stateSpecificView = new StateSpecificView(state);
			try {
				stateSpecificView.init(stateSpecificViewContent);
			} catch (APException apException) {
				throw new IllegalStateException(apException);
			}
			stateSpecificViewCache.put(state, stateSpecificView);
		}
		return stateSpecificView;
	}
	
	private Element viewElement;
	private String id;
	private String title;
	
	@Override
	public void init(Element viewElement) throws APException {
		// Kept as a clone so later edits to the caller's element do not change the template.
		this.viewElement = viewElement.clone();
		this.id = this.viewElement.getAttributeValue("id");
		if(this.id == null){
			throw new APException("Required 'id' attribute missing on view");
		}
		this.title = this.viewElement.getAttributeValue("title", "");
	}

	/**
	 * Updates the value through the state specific view for the state of the element path.
	 */
	@Override
	public void update(APDataCollection apData, int[] idArray, String value, String associatedElementPath) {
		getStateSpecificView(associatedElementPath).update(apData, idArray, value, associatedElementPath);
	}

	/**
	 * Reads the value through the state specific view for the state of the element path.
	 */
	@Override
	public String read(APDataCollection apData, int[] idArray, String defaultValue, String associatedElementPath) throws APException {
		return getStateSpecificView(associatedElementPath).read(apData, idArray, defaultValue, associatedElementPath);
	}

	/**
	 * Deletes the value through the state specific view for the state of the element path.
	 * @see com.quatator.domXML.view.IView#delete(com.quatator.domXML.APDataCollection, int[], java.lang.String)
	 */
	@Override
	public void delete(APDataCollection apData, int[] idArray, String associatedElementPath) {
		getStateSpecificView(associatedElementPath).delete(apData, idArray, associatedElementPath);
	}

	public String getId() {
		return this.id;
	}

	@Override
	public ElementPathExpression getElementPath(APDataCollection apData, String associatedElementPath) {
		return getStateSpecificView(associatedElementPath).getElementPath(apData, associatedElementPath);
	}

	public String getTitle() {
		return this.title;
	}
	
	public boolean isEmptyValue(String value){
		return StringUtilities.isEmpty(value);
	}

}
