package com.quatator.intkit.workerscomp.analytics.report.pdf;

import com.quatator.intkit.workerscomp.analytics.report.data.MisclassifiedReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.RiskScoreReportData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class extracts the report data object from the MisclassifiedReportData
 * object and makes it easier to use by the ReportChart object.
 */
public class RiskScorePDFData
{
	private static final String REPORT_TITLE = "Underwriting Risk";
	private static final String SCORE_TITLE = "Risk Score";
	private static final String CHART_TITLE = "Relative Importance of Top 5 Risk Factors";
	private static final String SCORE_LOWER_LEGEND = "Lower Underwriting Risk";
	private static final String SCORE_HIGHER_LEGEND = "Higher Underwriting Risk";

	private MisclassifiedReportData reportData;
	private List<ChartData> dataList;
	private String maxCaption = "";

	public RiskScorePDFData()
	{
		reportData = null;
	}// RiskScorePDFData

	/**
	 * Sets the data values from the ReportData into the internal data variables
	 * so the ReportChart can access them.
	 * 
	 * @param reportData
	 */
	public void buildDataSet( MisclassifiedReportData reportData )
	{
		this.reportData = reportData;

		// The charted order comes from the sort at the end, not from the map's iteration order.
		Set<Map.Entry<String, String>> set = reportData.getExplanations().entrySet();
		dataList = new ArrayList<ChartData>();

		// ---- Load and track the longest caption as we go
		Iterator<Map.Entry<String, String>> i = set.iterator();
		while ( i.hasNext() )
		{
			Map.Entry<String, String> me = i.next();

			dataList.add( new ChartData( me.getKey(), me.getValue() ) );
			// maxCaption is not reset, so if buildDataSet is called again on the same object the
			// longest caption from the earlier call is kept.
			if ( me.getKey().length() > maxCaption.length() )
			{
				maxCaption = me.getKey();
			}
		}// while

		// Sort the array list
		Collections.sort( dataList );
	}// buildDataSet

	public String getReportTitle()
	{
		return REPORT_TITLE;
	}

	public String getScoreTitle()
	{
		return SCORE_TITLE;
	}

	public String getChartTitle()
	{
		return CHART_TITLE;
	}

	public String getLowerLegend()
	{
		return SCORE_LOWER_LEGEND;
	}// getLowerLegend

	public String getHigherLegend()
	{
		return SCORE_HIGHER_LEGEND;
	}// getHigherLegend

	public MisclassifiedReportData getReportData()
	{
		return reportData;
	}// getReportData

	/**
	 * Returns the prediction value rounded to two decimals, or "X" when there
	 * is none.
	 * 
	 * @return String
	 */
	public String getBinValue()
	{
		// This cast throws unless the data set was built from a RiskScoreReportData.
		String predictionValue = ( (RiskScoreReportData) reportData ).getPredictionValue();
		
		if (null!=predictionValue && predictionValue.length() > 0)
		{		
			// A value that is not a number throws NumberFormatException; for example "1.385"
			// rounds half up to "1.39".
			BigDecimal value = BigDecimal.valueOf( Double.parseDouble( predictionValue ) );
			value = value.setScale( 2, BigDecimal.ROUND_HALF_UP );
			return value.toString();
		}
		
		return "X";	
	}// getBinValue

	public String getMaxCaption()
	{
		return maxCaption;
	}//getMaxCaption
	
	public List<ChartData> getDataList()
	{
		return dataList;
	}// getDataList

}// RiskScorePDFData
