package com.quatator.intkit.workerscomp.analytics.report.data;

import com.quatator.fieldvalidation.validators.BaseValidator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Score band and explanations for the misclassification model. String fields start as "" and
 * setters ignore empty input, so getters never return null unless a subclass or caller replaces
 * the explanations map.
 */
public class MisclassifiedReportData {

    private String interpretation = "";
    private String lowerBoundValue = "";
    private String upperBoundValue = "";
    private String scoreValue = "";
    private Map<String, String> explanations = new HashMap<String, String>();

    /**
     * Set the score interpretation.
     * @param interpretation the value to set
     */
    public void setInterpretation(String interpretation) {
        // Empty input keeps the previous value instead of clearing it, so a field cannot be reset
        // to "" through this setter.
        if (!BaseValidator.checkIsEmpty(interpretation)) {
            this.interpretation = interpretation;            
        }
    }

    /**
     * Get the score interpretation.
     * @return the interpretation
     */
    public String getInterpretation() {
        return interpretation;
    }

    /**
     * Set the lower bound value.
     * @param inputValue the value to set
     */
    public void setLowerBoundValue(String inputValue) {
        if (!BaseValidator.checkIsEmpty(inputValue)) {
            // Double.parseDouble throws NumberFormatException on non-numeric text, and that
            // exception reaches the caller. Going through BigDecimal.valueOf keeps the double's
            // shortest decimal form, so "0.125" rounds to "0.13".
            BigDecimal value = BigDecimal.valueOf(Double.parseDouble(inputValue));
            // The result always has two decimals, so "3" becomes "3.00" and "1.005" becomes
            // "1.01".
            value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
            this.lowerBoundValue = value.toString();            
        }
    }

    /**
     * Get the lower bound value of the score interpretation.
     * @return the lowerBoundValue
     */
    public String getLowerBoundValue() {
        return lowerBoundValue;
    }

    /**
     * Set the upper bound value.
     * @param inputValue the value to set
     */
    public void setUpperBoundValue(String inputValue) {
        if (!BaseValidator.checkIsEmpty(inputValue)) {
            BigDecimal value = BigDecimal.valueOf(Double.parseDouble(inputValue));
            value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
            this.upperBoundValue = value.toString();            
        }
    }

    /**
     * Get the upper bound value of the score interpretation.
     * @return the upperBoundValue
     */
    public String getUpperBoundValue() {
        return upperBoundValue;
    }

    /**
     * Set the score value interpretation.
     * @param value the value to set
     */
    public void setScoreValue(String value) {
        if (!BaseValidator.checkIsEmpty(value)) {
            this.scoreValue = value;                        
        }
    }

    /**
     * Get the score value of the analysis.
     * @return the scoreValue
     */
    public String getScoreValue() {
        return scoreValue;
    }
    
    /**
     * Set the explanations.
     * @param explanations the explanations to set
     */
    public void setExplanations(Map<String, String> explanations) {
        // Replaces the map reference without copying it. Passing null makes a later
        // addExplanation throw NullPointerException.
        this.explanations = explanations;
    }

    /**
     * Get the explanations for the misclassification.
     * @return the explanations
     */
    public Map<String, String> getExplanations() {
        return explanations;
    }
    
    /**
     * Add explanation for the category.
     * @param category the category item
     * @param value the input value string
     */
    public void addExplanation(String category, String value) {
        // A category that is added again overwrites its earlier explanation.
        explanations.put(category, value);
    }
    
}
