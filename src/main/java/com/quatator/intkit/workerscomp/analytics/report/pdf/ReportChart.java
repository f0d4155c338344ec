package com.quatator.intkit.workerscomp.analytics.report.pdf;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * This class is responsible for generating the Misclassification and Risk Score
 * charts on the analytic report PDF documents.
 * <p>
 * A ReportChart must be given a page and a reportData object before this chart
 * can be generated.
 */
public class ReportChart
{
	private RiskScorePDFData reportData;
	private PDPage page;

	/**
	 * Constructs the chart object.
	 * 
	 * @param page
	 *            a page object
	 * @param reportData
	 *            a valid reportData object
	 */
	public ReportChart( PDPage page, RiskScorePDFData reportData )
	{
		this.page = page;
		this.reportData = reportData;
	}// ReportChart

	public void buildReportChart( PDDocument pdfDocument, int yCoordinate ) throws IOException
	{
		// ----Get the width of the pages media box
		int width = (int) page.getMediaBox().getWidth();
		
		PDPageContentStream contentStream = null;

		// ---- Write the chart title at the top
		int fontSize = 12;
		PDFont font = PDType1Font.HELVETICA;

		try
		{
			// ---- Setup the class used to content draw streams
			contentStream = new PDPageContentStream( pdfDocument, page, true, false );			
			contentStream.setFont( font, fontSize );
			contentStream.setNonStrokingColor( PDFReportFormatter.BACKGROUND_COLOR );

			float titleWidth = font.getStringWidth( reportData.getChartTitle() ) / 1000 * fontSize;
			contentStream.beginText();
			contentStream.moveTextPositionByAmount( ( width - titleWidth ) / 2, yCoordinate - 10 );
			contentStream.drawString( reportData.getChartTitle() );
			contentStream.endText();

			drawChart( contentStream, yCoordinate - 30 );

		}
		finally
		{
			if ( contentStream != null )
			{
				contentStream.close();
			}
		}

	}// buildReportChart

	private void drawChart( PDPageContentStream contentStream, int yCoordinate ) throws IOException
	{
		int fontSize = 8;
		PDFont font = PDType1Font.HELVETICA;

		// ---- Determine label size and bar width
		int maxCaptionWidth = (int) font.getStringWidth( reportData.getMaxCaption() ) / 1000
			* fontSize;
		float barWidth = page.getMediaBox().getWidth() - maxCaptionWidth - 150f;
		float chartStartPos = maxCaptionWidth + 60;
		// The reference point is the zero line, halfway between the caption column and 60 points
		// in from the right edge.
		float referencePoint = chartStartPos + ( page.getMediaBox().getWidth() - chartStartPos - 60f ) / 2;

		// ----- draw the data information
		float barScale = 0f;
		int i = 0;
		contentStream.setFont( font, fontSize );
		for ( ChartData data:reportData.getDataList() )
		{
			// ---- Add the caption
			contentStream.setNonStrokingColor( PDFReportFormatter.BACKGROUND_COLOR );
			String category = data.getCategory().trim();
			float catWidth = ( int ) font.getStringWidth( category ) / 1000 * fontSize;
			int y=yCoordinate - i * 20;
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(	chartStartPos-catWidth-5f, y );
			contentStream.drawString( category );
			contentStream.endText();
			
			// ----- Scale the bars from the first non-zero value
			if ( barScale == 0f && data.getValue() != 0f )
			{
				barScale = Math.abs( barWidth / data.getValue() / 2 )*0.9f;
			}

			// ---- drawn the bar
			if ( barScale > 0f && data.getValue() != 0f )
			{
				// ---- Get the width of this data item
				float w = barScale * data.getValue();
				if ( data.getValue() >= 0f )
				{
					contentStream.setNonStrokingColor( Color.red );
					contentStream.fillRect( referencePoint, y, w, 10f );
				}
				else
				{
					contentStream.setNonStrokingColor( Color.green );
					// A negative width is flipped so the rectangle always has a positive width and
					// extends left from the zero line.
					contentStream.fillRect( referencePoint+w, y, -w, 10f );
				}				
			}
			
			i++;
		}// for

		// ----- Draw the lines
		// ---- draws lines along the bottom and left hand side
		contentStream.setNonStrokingColor( PDFReportFormatter.BACKGROUND_COLOR );	
		float lineStart = chartStartPos+5f;
		// The rows are 20 points apart, so the bottom axis lies at the baseline of the last row;
		// with no data i is 0, and the axis then lies above yCoordinate.
		float yBottom = yCoordinate - 20 * (i-1);
		float yUpper = yCoordinate+10;
		contentStream.drawLine(lineStart, yUpper, lineStart, yBottom );
		contentStream.drawLine(lineStart, yBottom, chartStartPos+barWidth, yBottom);
		
		// ---- Draw the background dotted lines
		contentStream.saveGraphicsState();
		float [] pattern =new float[] { 2, 3 };
		contentStream.setLineDashPattern( pattern, 3f );		
		contentStream.drawLine(referencePoint, yBottom, referencePoint, yUpper);
		
		// --- Draw the lines right of the reference point
		float xPointRight = chartStartPos + barWidth   ;
		for (float nextLine=referencePoint + 40f;nextLine<xPointRight; nextLine+=40f)
		{
			contentStream.drawLine( nextLine , yBottom, nextLine, yUpper );
		}
		// ---Draw the lines left of the reference point
		for (float nextLine=referencePoint - 40f; nextLine > lineStart; nextLine-=40f)
		{
			contentStream.drawLine( nextLine , yBottom, nextLine, yUpper );
			contentStream.drawLine( nextLine , yBottom, nextLine, yUpper );
		}
		// ----- Reset the lines to full lines
		contentStream.restoreGraphicsState();
		
	}// drawChart

	public void setReportData( RiskScorePDFData reportData )
	{
		this.reportData = reportData;
	}// setReportData

	public RiskScorePDFData getReportData()
	{
		return reportData;
	}// getReportData

	public void setPage( PDPage page )
	{
		this.page = page;
	}// setPage

	public PDPage getPage()
	{
		return page;
	}// getPage

}// ReportChart
