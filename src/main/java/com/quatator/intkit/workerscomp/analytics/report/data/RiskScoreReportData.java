package com.quatator.intkit.workerscomp.analytics.report.data;

import com.quatator.fieldvalidation.validators.BaseValidator;

import java.math.BigDecimal;

/**
 * Data that represents the results returned from the risk model for the specific state.
 *
 *
 */
public class RiskScoreReportData extends MisclassifiedReportData {

    /**
     * Kept as a two-decimal string, or "" when it has not been set.
     */
    private String predictionValue = "";

    /**
     * Set the prediction value. 
     * @param predictionValue the predictionValue to set
     */
    public void setPredictionValue(String predictionValue) {
        if (!BaseValidator.checkIsEmpty(predictionValue)) {
            // Non-numeric input throws NumberFormatException. The value is rounded half up to two
            // places, so "0.456" becomes "0.46".
            BigDecimal value = BigDecimal.valueOf(Double.parseDouble(predictionValue));
            value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
            this.predictionValue = value.toString();            
        }
    }

    /**
     * Get the prediction value.
     * @return the predictionValue
     */
    public String getPredictionValue() {
        return predictionValue;
    }
    
}
