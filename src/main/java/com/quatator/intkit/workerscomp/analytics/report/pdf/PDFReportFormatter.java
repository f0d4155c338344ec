package com.quatator.intkit.workerscomp.analytics.report.pdf;

import com.quatator.intkit.workerscomp.analytics.report.IReportFormatter;
import com.quatator.intkit.workerscomp.analytics.report.data.ClassAuditReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.MisclassifiedReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReport;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.RiskScoreReportData;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * This class is responsible for taking the PAReport object and creating the PDF
 * report.
 */
public class PDFReportFormatter implements IReportFormatter
{
	protected static final Logger LOGGER = LoggingManager.getLogger( PDFReportFormatter.class.getPackage().getName() );

	// background color used for the report text, lines and header bar
	public static final Color BACKGROUND_COLOR = new Color( 0, 0, 0x5a );

	// stores the report data
	private PAReport report = null;
	// stores the PDF document object
	private PDDocument pdf = null;

	/**
	 * Internal Integration kit test method for creating the PDF report.
	 * 
	 * @param args
	 */
	public static void main( String[] args ) throws APException
	{
		try
		{
			PDFReportFormatter formatter = new PDFReportFormatter();

			PAReport report = new PAReport();
			report.setDunsNumber( "282828282" );
			report.setEffectiveDate( new Date() );
			report.setInsuredAddress( "1 Sample Road, Springfield, ZZ 00000" );
			report.setInsuredName( "Sample Insured Co" );
			report.setPhoneNumber( "(800)-555-0100" );
			report.setPolicyEffectiveDate( "01/01/2014" );
			report.setPolicyNumber( "P91010191" );
			report.setPolicyType( "New Business" );

			PAReportData reportData = new PAReportData();
			report.addPAReportData( reportData );

			reportData.seteMod( "MOD" );
			reportData.setReportId( "001" );
			reportData.setStateCd( "MA" );

			addAuditData( reportData );
			addScoreData( reportData );

			formatter.format( report );
			PDDocument pdf = (PDDocument) formatter.getReport();
			pdf.save( "c:/temp/analytics.pdf" );
			pdf.close();

		}
		catch ( IOException ex )
		{
			LOGGER.severe( ex.getMessage() );
		}
		catch ( COSVisitorException e )
		{
			LOGGER.severe( e.getMessage() );
		}
		System.exit( 0 );

	}// main

	/*
	 * This method adds test audit data to the PAReportData object, marking one
	 * of the class codes as governing.
	 */
	private static void addAuditData( PAReportData reportData )
	{

		List<ClassAuditReportData> auditData = new ArrayList<ClassAuditReportData>();

		for ( int count = 60; count > 0; count-- )
		{
			ClassAuditReportData data = new ClassAuditReportData();
			data.setClassCode( Integer.toString( count ) );

			data.setDescription( "Testing class code Testing class code Testing class code Testing class code Testing class code Testing class code Testing class code Testing class code" );
			if ( count == 40 )
			{
				data.setGoverning( true );
			}
			else
			{
				data.setGoverning( false );
			}
			data.setPercentOfObservations( 10 );
			data.setPercentOfPayroll( 30 );
			data.setPercentOfTotalPayroll( "80" );
			data.setTotalClassPayroll( "200000" );
			auditData.add( data );
		}

		reportData.setClassAuditReportData( auditData );
	}// addAuditData

	private static void addScoreData( PAReportData reportData )
	{
		RiskScoreReportData riskData = new RiskScoreReportData();
		reportData.setRiskScoreReportData( riskData );
		riskData.setInterpretation( "Prospective term loss ratios of policies in bin 9 are typically 25% to 50% higher than average within the Valen Consortium" );
		riskData.setScoreValue( "9" );
		riskData.setLowerBoundValue( "0.25" );
		riskData.setUpperBoundValue( "0.50" );
		riskData.addExplanation( "Policy Size to Claim History Relativity", "39.85" );
		riskData.addExplanation( "Claim History", "-39.81" );
		riskData.addExplanation( "Regional Loss Ratio History", "-10.95" );
		riskData.addExplanation( "Geographic Population Density", "-5.76" );
		riskData.addExplanation( "Class to Region Claim Frequency Relativity", "-2.1" );

		riskData.setPredictionValue( "1.38" );

		MisclassifiedReportData misclassifiedData = new MisclassifiedReportData();
		reportData.setMisclassifiedReportData( misclassifiedData );

		misclassifiedData.setInterpretation( "% exposure misclassified for bin 9 generally falls between 12% - 15%" );
		misclassifiedData.setScoreValue( "9" );
		misclassifiedData.setLowerBoundValue( "0.12" );
		misclassifiedData.setUpperBoundValue( "0.15" );
		misclassifiedData.addExplanation( "NCCI Governing Industry Group", "-22.43" );
		misclassifiedData.addExplanation( "Class Count", "-14.3" );
		misclassifiedData.addExplanation( "Governing Class Loss Cost", "4.21" );
		misclassifiedData.addExplanation( "Combined Weighted Average Hazard Score", "1.46" );
		misclassifiedData.addExplanation( "Policy Weighted Average Loss Cost Relative to Governing Class Loss Cost", "-0.56" );
	}// addScoreData

	/**
	 * Creates a new PDF document and, if report data is given, renders the
	 * report into it.
	 * 
	 * @param reportData
	 * @throws APException
	 */
	@Override
	public void format( PAReport reportData ) throws APException
	{
		try
		{
			// Each call starts a fresh document, so any document returned by an earlier getReport
			// call is no longer touched by this formatter.
			pdf = new PDDocument();
		}
		catch ( IOException e )
		{
			throw new APException( e );
		}

		// With null data the result is an empty new document; any report that was set earlier is
		// left unchanged.
		if ( null != reportData )
		{
			this.report = reportData;
			try
			{
				createReport();
			}
			catch ( IOException e )
			{
				throw new APException( e );
			}
		}
	}// format

	/**
	 * Returns the format of the report as an opaque object.
	 * 
	 * @return Object
	 */
	@Override
	public Object getReport()
	{
		return pdf;
	}// getReport

	/**
	 * Create the analytics PDF report.
	 * 
	 * @throws IOException
	 */
	protected void createReport() throws IOException
	{
		// Page numbers run across the whole document: each report data object takes one page, the
		// audit builder returns the last number it used, and the glossary takes the next number.
		int pageNumber = 1;
		// ---- Generate a page per report data object
		for ( PAReportData reportData : report.getReportDataList() )
		{
			PDPage page = getNewPage( pageNumber++ );
			createReportHeader( page );
			// ---- Add the policy level report data
			int currentReportPosition = (int) createPolicyLevelReport( page, reportData );
			// ---- Now that we have the policy level report data on a report we
			// create any charts or auxillary reports
			currentReportPosition -= 10;
			if ( null != reportData.getRiskScoreReportData() )
			{
				RiskScorePDFData data = new RiskScorePDFData();
				data.buildDataSet( reportData.getRiskScoreReportData() );
				ScoreChartCreator chartBuilder = new ScoreChartCreator( page, data );
				currentReportPosition = chartBuilder.buildChart( pdf, currentReportPosition );
			}

			currentReportPosition -= 10;
			if ( null != reportData.getMisclassifiedReportData() )
			{
				MisclassifiedPDFData data = new MisclassifiedPDFData();
				data.buildDataSet( reportData.getMisclassifiedReportData() );
				ScoreChartCreator chartBuilder = new ScoreChartCreator( page, data );
				currentReportPosition = chartBuilder.buildChart( pdf, currentReportPosition );
			}

			if ( null != reportData.getClassAuditReportData() && reportData.getClassAuditReportData().size() > 0 )
			{
				// ----- Add the audit page
				AuditResultsPageBuilder auditBuilder = new AuditResultsPageBuilder( this );
				// The audit builder is handed the current page number and returns the last number
				// it used, so the increment after it makes the next page start one higher.
				pageNumber = auditBuilder.create( reportData, pageNumber );
				pageNumber++;
			}

		}// for

		// ----- Add the last page that lists the policy level data help
		// information
		PDPage glossaryPage = getNewPage( pageNumber );
		GlossaryPageBuilder.createGlossaryPage( pdf, glossaryPage );

	}// createReport

	/**
	 * Creates a new report page and draws page number and border
	 * 
	 * @param pageNumber
	 * @return PDPage
	 * @throws IOException
	 */
	protected PDPage getNewPage( int pageNumber ) throws IOException
	{

		PDPageContentStream contentStream = null;
		PDPage page = new PDPage();

		try
		{

			// Every page uses US Letter, so all the fixed coordinates in this class assume a 612
			// by 792 point box.
			page.setMediaBox( PDPage.PAGE_SIZE_LETTER );
			// add the page to the document also
			pdf.addPage( page );

			// ---- Setup the class used to content draw streams
			contentStream = new PDPageContentStream( pdf, page, true, false );
			contentStream.setNonStrokingColor( BACKGROUND_COLOR );
			PDFont font = PDType1Font.COURIER;
			int fontSize = 8;
			contentStream.setFont( font, fontSize );

			// ---- Draw the outline to make things look nice
			float width = page.getMediaBox().getWidth() - 40f;
			float height = page.getMediaBox().getHeight() - 10f;

			contentStream.drawLine( 40f, 50f, width, 50f );
			contentStream.drawLine( 40f, 50f, 40f, height );
			contentStream.drawLine( width, 50f, width, height );
			contentStream.drawLine( 40f, height, width, height );

			// ---- Draw the page number
			String title = "Page " + pageNumber;
			// Type1 widths are in thousandths of a text unit, so dividing by 1000 and multiplying
			// by the font size gives points; for example a width of 3000 at size 8 is 24 points.
			float titleWidth = font.getStringWidth( title ) / 1000 * fontSize;
			// The page number is centred horizontally and placed at y 20, below the bottom border
			// line at y 50.
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(
					( page.getMediaBox().getWidth() - titleWidth ) / 2, 20 );
			contentStream.drawString( title );
			contentStream.endText();
		}
		finally
		{
			if ( contentStream != null )
			{
				contentStream.close();

			}
		}

		return page;
	}// getNewPage

	/**
	 * Draws the report title bar with the title and subtitle on the page.
	 * 
	 * @param page
	 * @throws IOException
	 */
	protected void createReportHeader( PDPage page ) throws IOException
	{

		PDPageContentStream contentStream = null;

		try
		{
			contentStream = new PDPageContentStream( pdf, page, true, false );

			// ----- Draw the title line
			float boxWidth = page.getMediaBox().getWidth() - 100f;

			// ---- Draw the Quatator Analytics Report header line
			contentStream.setNonStrokingColor( BACKGROUND_COLOR );
			PDFont font = PDType1Font.HELVETICA_BOLD;
			int fontSize = 8;
			contentStream.setFont( font, fontSize );
			float boxHeight = 50f;
			float ypos = page.getMediaBox().getHeight() - 20f - boxHeight;

			// ----- Draw the report title bar
			contentStream.fillRect( 50f, ypos, boxWidth, 50f );

			// ---- Draw the title text
			contentStream.setNonStrokingColor( Color.white );
			contentStream.beginText();
			fontSize = 14;
			contentStream.setFont( font, fontSize );
			String title = "Quatator Analytics Report-Workers Compensation";
			float titleWidth = font.getStringWidth( title ) / 1000 * fontSize;
			contentStream.moveTextPositionByAmount(
					( page.getMediaBox().getWidth() - titleWidth ) / 2, ypos + 25f );
			contentStream.drawString( title );
			contentStream.endText();

			// ---- Draw the subtitle text
			font = PDType1Font.HELVETICA;
			fontSize = 8;
			contentStream.setFont( font, fontSize );
			title = "Powered By Valen Technologies Predictive Analytics";
			titleWidth = font.getStringWidth( title ) / 1000 * fontSize;
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(
					( page.getMediaBox().getWidth() - titleWidth ) / 2, ypos + 10f );
			contentStream.drawString( title );
			contentStream.endText();

		}
		finally
		{
			if ( contentStream != null )
			{
				contentStream.close();
			}
		}

	}// createReportHeader

	/**
	 * Draws the policy level data section on the page.
	 * 
	 * @param page
	 * @param reportData
	 * @return the y position of the last drawn item
	 * @throws IOException
	 */
	protected float createPolicyLevelReport( PDPage page, PAReportData reportData )
		throws IOException
	{

		PDPageContentStream contentStream = null;
		float finalYPos;

		try
		{

			contentStream = new PDPageContentStream( pdf, page, true, false );

			// ----- Draw the title line
			contentStream.setNonStrokingColor( BACKGROUND_COLOR );
			PDFont font = PDType1Font.HELVETICA;
			int fontSize = 8;
			contentStream.setFont( font, fontSize );

			// The bounding box height is in thousandths of a text unit, so it is scaled by
			// size/1000 to give the line height in points.
			float fontHeight = font.getFontDescriptor().getFontBoundingBox().getHeight()
				* fontSize
				/ 1000f;
			float ypos = page.getMediaBox().getHeight() - 72f - fontHeight;
			float labelXpos = 50f;
			float valueXpos = 320f;

			String label = "Report ID:";
			String value = reportData.getReportId();
			addPolicyLevelItem( contentStream, label, value, labelXpos, ypos );

			label = "Date Ordered:";
			value = reportData.getLocalizedReportDate();
			addPolicyLevelItem( contentStream, label, value, valueXpos, ypos );

			// ---
			ypos -= ( fontHeight + 4f );
			label = "Policy Reference:";
			value = report.getPolicyNumber();
			addPolicyLevelItem( contentStream, label, value, labelXpos, ypos );

			label = "DUNS Number:";
			value = report.getDunsNumber();
			addPolicyLevelItem( contentStream, label, value, valueXpos, ypos );

			// ---
			ypos -= fontHeight;
			label = "Policy Effective Date:";
			value = report.getLocalizedEffectiveDate();
			addPolicyLevelItem( contentStream, label, value, labelXpos, ypos );

			label = "E-Mode:";
			value = reportData.geteMod();
			addPolicyLevelItem( contentStream, label, value, valueXpos, ypos );

			// ---
			ypos -= fontHeight;
			label = "New Or Renewal:";
			value = report.getPolicyType();
			addPolicyLevelItem( contentStream, label, value, labelXpos, ypos );

			label = "Expiring Term Claim Count:";
			// getPARequestData must not be null here, or the claim-count rows throw.
			value = Integer.toString( reportData.getPARequestData().getFirstYearLossCount() );
			addPolicyLevelItem( contentStream, label, value, valueXpos, ypos );

			// ---
			ypos -= fontHeight;
			label = "Insured Name:";
			value = report.getInsuredName();
			addPolicyLevelItem( contentStream, label, value, labelXpos, ypos );

			label = "2 Year Claim Count:";
			value = Integer.toString( reportData.getPARequestData().getSecondYearLossCount() );
			addPolicyLevelItem( contentStream, label, value, valueXpos, ypos );

			// ---
			ypos -= fontHeight;
			label = "State:";
			value = reportData.getStateCd();
			addPolicyLevelItem( contentStream, label, value, labelXpos, ypos );
			label = "3 Year Claim Count:";
			value = Integer.toString( reportData.getPARequestData().getThirdYearLossCount() );
			addPolicyLevelItem( contentStream, label, value, valueXpos, ypos );

			// ---
			ypos -= fontHeight;
			label = "Insured Address:";
			value = report.getInsuredAddress();
			addPolicyLevelItem( contentStream, label, value, labelXpos, ypos );

			// ---- Draw a line to identify the end of this section
			finalYPos = ypos;
			// The separator is drawn a fixed 3 points below the first row, not below the last row,
			// whatever finalYPos is.
			ypos = page.getMediaBox().getHeight() - 75f - fontHeight;
			contentStream.drawLine( labelXpos, ypos, page.getMediaBox().getWidth() - 50f, ypos );

		}
		finally
		{
			if ( contentStream != null )
			{
				contentStream.close();
			}
		}

		return finalYPos;
	}// createPolicyLevelReport

	protected void addPolicyLevelItem( PDPageContentStream contentStream, String label,
		String value, float x, float y ) throws IOException
	{

		contentStream.beginText();
		contentStream.moveTextPositionByAmount( x, y );
		contentStream.drawString( label );
		contentStream.endText();
		// A null value leaves only the label drawn; the value always starts 130 points to the
		// right of the label.
		if ( value != null )
		{
			contentStream.beginText();
			contentStream.moveTextPositionByAmount( x + 130, y );
			contentStream.drawString( value );
			contentStream.endText();
		}

	}// addPolicyLevelItem

	/**
	 * Sets the report that contains the report data.
	 * 
	 * @param report
	 */
	public void setReportData( PAReport report )
	{
		this.report = report;
	}// setReportData

	/**
	 * Returns the report that contains the report data.
	 * 
	 * @return PAReport
	 */
	public PAReport getReportData()
	{
		return report;
	}// getReportData

	/**
	 * This setter should only be used for testing.
	 * 
	 * @param pdfDocument
	 */
	public void setPdfDocument( PDDocument pdfDocument )
	{
		pdf = pdfDocument;
	}

	/**
	 * This method parses the string by finding text in spaces and appends the
	 * text to the list until the future text length exceed the specified
	 * location
	 * 
	 * @param textIn
	 * @param pdfFont
	 * @param fontSize
	 * @param spaceWidth
	 * @return List<String>
	 * @throws IOException
	 */
	public static List<String> parseString( String textIn, PDFont pdfFont, float fontSize,
		float spaceWidth ) throws IOException
	{

		List<String> lines = new ArrayList<String>();
		int lastSpace = -1;
		String text = textIn;
		float size;
		int spaceIndex;

		// Empty input gives an empty list; null input throws.
		while ( text.length() > 0 )
		{
			// lastSpace marks the end of the last prefix that still fitted; the search always goes
			// on from just after it.
			spaceIndex = text.indexOf( ' ', lastSpace + 1 );
			// When no space is left, the rest of the text is added as the last line without
			// measuring it, so it may be wider than spaceWidth.
			if ( spaceIndex < 0 )
			{
				lines.add( text );
				text = "";
			}
			else
			{

				String subString = text.substring( 0, spaceIndex );
				size = fontSize * pdfFont.getStringWidth( subString ) / 1000;
				if ( size > spaceWidth )
				{
					// a single word wider than the space goes on its own line
					if ( lastSpace <= 0 )
					{
						lastSpace = spaceIndex;
					}
					subString = text.substring( 0, lastSpace ).trim();
					lines.add( subString );
					// The remainder keeps its leading space; that space is trimmed from the front
					// of the next line when that line is cut off, but a final line with no spaces
					// left is added as it is.
					text = text.substring( lastSpace );
					lastSpace = -1;
				}
				else
				{
					lastSpace = spaceIndex;
				}
			}
		}// while

		return lines;
	}// parseString

}// PDFReportFormatter
