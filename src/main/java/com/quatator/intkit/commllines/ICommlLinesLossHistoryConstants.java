/*
 * Element and attribute names for reading and writing commercial lines loss history XML, plus the
 * delimiter for loss summary keys.
 */
package com.quatator.intkit.commllines;

public interface ICommlLinesLossHistoryConstants {
    /**
     * Placed between the parts when a loss summary key is built from several values.
     */
    String LOSS_SUMMARY_KEY_DELIMITER = "~";
    String ATTRIBUTE_NAME_SAVED = "saved";
    String ELEMENT_NAME_LOSS = "Loss";
    String ELEMENT_NAME_LOSS_SUMMARY = "LossSummary";
    String ELEMENT_NAME_LOBCD = "LOBCd";
    String ELEMENT_NAME_REPORTING_PERIOD = "ReportingPeriod";
    String ELEMENT_NAME_REPORTING_PERIOD_EFFECTIVE_DATE = "EffectiveDt";
    String ELEMENT_NAME_REPORTING_PERIOD_EXPIRATION_DATE = "ExpirationDt";
    String ELEMENT_NAME_POLICY_NUMBER = "PolicyNumber";
    String ELEMENT_NAME_INSURER_NAME = "InsurerName";
    String ELEMENT_NAME_NUM_CLAIMS = "NumClaims";
    String ELEMENT_NAME_LOSS_TOTAL_PAID_AMOUNT = "TotalPaidAmt";
    String ELEMENT_NAME_LOSS_TOTAL_PAID_AMOUNT_AMT = "Amt";
}
