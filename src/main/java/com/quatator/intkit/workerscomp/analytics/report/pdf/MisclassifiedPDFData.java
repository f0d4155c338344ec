package com.quatator.intkit.workerscomp.analytics.report.pdf;

/**
 * A subclass of the RiskScorePDFData class.
 * It is designed to make the Risk Score PDF be
 * able to behave as a Misclassification PDF.
 */
public class MisclassifiedPDFData extends RiskScorePDFData {

    // Title of the Report
    private static final String REPORT_TITLE = "Misclassification of Exposure";

    // Title of the Score field
    private static final String SCORE_TITLE = "Misclassification Score";

    // Title of the chart
    private static final String CHART_TITLE = "Relative Importance of Top 5 Misclassification Factors";

    // Lower Score
    private static final String SCORE_LOWER_LEGEND = "Low % of Exposure Misclassified";

    // Higher Score
    private static final String SCORE_HIGHER_LEGEND = "High % of Exposure Misclassified";

    /**
     * Each override swaps a risk-score label for its misclassification wording, letting the shared
     * risk-score layout draw this report.
     */
    @Override
    public String getReportTitle() {
        return REPORT_TITLE;
    }

    @Override
    public String getScoreTitle() {
        return SCORE_TITLE;
    }

    @Override
    public String getChartTitle() {
        return CHART_TITLE;
    }

    @Override
    public String getLowerLegend() {
        return SCORE_LOWER_LEGEND;
    }

    @Override
    public String getHigherLegend() {
        return SCORE_HIGHER_LEGEND;
    }

    /**
     * Returns the fixed text "X" where the risk-score report shows its bin value.
     */
    @Override
    public String getBinValue() {
        return "X";
    }
}
