/*
 * Lays out the audit results section of a PDF report on pages supplied by the given formatter.
 * create takes a new page with its header and draws a table of the governing class codes, showing
 * payroll and share of total payroll. It then passes the table's lower edge to createAuditResults,
 * which splits the class audit rows into batches sized to the room left and adds pages through the
 * formatter as batches fill. Each drawing method opens its own append-mode content stream on the
 * document returned by formatter.getReport(), which must be a PDDocument for the cast to work, and
 * closes it in a finally block.
 */
package com.quatator.intkit.workerscomp.analytics.report.pdf;

import com.quatator.intkit.workerscomp.analytics.report.data.ClassAuditReportData;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReportData;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class AuditResultsPageBuilder {
	
	/**
	 * Supplies new pages, report headers, the target document, the shared background colour and
	 * the text wrapping helper.
	 */
	PDFReportFormatter formatter;
	
	public AuditResultsPageBuilder(PDFReportFormatter formatter){
		this.formatter = formatter;	
	}
	
	/**
	 * Page pageNumber carries both the governing table and, when room remains below it, the first
	 * batch of audit rows.
	 */
	public int create(PAReportData reportData, int pageNumber) throws IOException{
		PDPage auditPage = formatter.getNewPage(pageNumber);
		formatter.createReportHeader(auditPage);
		float endPosition = addGoverningClassCode(auditPage, reportData);
		return createAuditResults(auditPage, reportData.getClassAuditReportData(), endPosition, pageNumber);
		
	}
	
	/**
	 * Example with pageNumber 1 and room for 5 rows: 5 rows fill one batch on page 1 and return 2,
	 * while 3 rows stay on page 1 and return 1.
	 */
	public int createAuditResults(PDPage page, List<ClassAuditReportData> auditData, float yPosition, int pageNumber) throws IOException{		
		// Rows are 25 points tall, and 180 points above the bottom edge are kept free; with
		// yPosition 600 this gives (600-180)/25 = 16.8, truncated to 16 rows.
		float height = 25;
		int numberOfClassPerPage = (int) ((yPosition-180)/height);
		int classCount = 0;
		int currentPage = pageNumber;
		if(numberOfClassPerPage <= 0){
			// No row fits below the governing table, so the audit rows start on the next page.
			currentPage ++;
			// Full-page capacity keeps 200 points for the header and margins; on a 792-point-high
			// page this is (792-200)/25 = 23.68, so 23 rows.
			numberOfClassPerPage = (int)((page.getMediaBox().getHeight() - 200)/height);
		}
		// Buffer for the current batch; it is cleared after each full batch and reused.
		List<ClassAuditReportData> classData = new ArrayList<ClassAuditReportData>();
		for(ClassAuditReportData data:auditData){
			classCount++;
			classData.add(data);
			if(classCount == numberOfClassPerPage){
				// The first batch goes on the page that already holds the governing table when a row
				// fits there. Later batches each get a fresh page with its own header.
				if(currentPage == pageNumber){
					// Rows continue under the governing table, so they start from yPosition rather
					// than from the top of the page.
					addAuditResultPage(page, classData, yPosition);
				}else{				
					// Overflow pages get their own header, and rows start 50 points below the top
					// edge.
					PDPage newPage = formatter.getNewPage(currentPage);
					formatter.createReportHeader(newPage);
					addAuditResultPage(newPage, classData,(newPage.getMediaBox().getHeight() - 50));		
				}
				// Reset so the next batch is counted from zero.
				classData.clear();
				classCount = 0;
				currentPage ++;
				// From the second batch on, capacity uses the full-page formula, measured on the
				// first page's media box, so later pages are assumed to be the same size.
				numberOfClassPerPage = (int)((page.getMediaBox().getHeight() - 200)/height);
			}			
		}	
		
		// Rows left over after the last full batch, fewer than a page's capacity, are drawn here.
		if(classData.size() > 0){
			
			if(currentPage == pageNumber){
				addAuditResultPage(page, classData, yPosition);
			}else{
				PDPage newPage = formatter.getNewPage(currentPage);
				formatter.createReportHeader(newPage);
				addAuditResultPage(newPage, classData,(newPage.getMediaBox().getHeight() - 50));
			}
		}	
		
		// currentPage advances once for each full batch, and once when the first page has no room,
		// so the caller can continue numbering from it.
		return currentPage;
	}
	
	/**
	 * Draws the column header band and then the rows below it, top to bottom.
	 */
	private void addAuditResultPage(PDPage page, List<ClassAuditReportData> auditData, float currentPosition) throws IOException{
		addHeader(page, currentPosition);
		int i = 0;
		// The header band covers currentPosition-55 to currentPosition-25, and each row steps down
		// 25 before it is drawn, so the first row sits directly under the band.
		float ypos = currentPosition - 55;
		PDPageContentStream contentStream = null;
		float rowHeight = 25f;
		// The table spans from x = 50 to 50 points short of the right edge, while the inner column
		// dividers sit at fixed x positions 100, 430 and 500.
		float width = page.getMediaBox().getWidth() - 100;
		PDFont font = PDType1Font.HELVETICA;
		int fontSize = 8;
		try{
			// Append mode adds to the page's existing content, so the header drawn by earlier
			// streams is kept.
			contentStream = new PDPageContentStream((PDDocument)formatter.getReport(), page, true, false);
			contentStream.setFont(font, fontSize);
			for(ClassAuditReportData classData:auditData){
			    
				ypos = ypos - rowHeight;				
								
				// Even rows are filled white and odd rows light grey, giving alternating shading.
				if(i%2==0){					
					contentStream.setNonStrokingColor(Color.white);	        
			        contentStream.fillRect(50, ypos, width , rowHeight);				
				}else{
					contentStream.setNonStrokingColor(Color.lightGray);	  
					contentStream.fillRect(50, ypos, width , rowHeight);		
				}
				contentStream.setNonStrokingColor(PDFReportFormatter.BACKGROUND_COLOR);
				//lines
				contentStream.drawLine(50, ypos, width + 50, ypos); //bottom
				contentStream.drawLine(50, ypos, 50, ypos + 25); //left
				contentStream.drawLine(100 , ypos,  100 , ypos + 25); //s1
				contentStream.drawLine(430 , ypos,  430, ypos + 25); //s2
				contentStream.drawLine(500, ypos,  500 , ypos + 25); //s3
				contentStream.drawLine(width + 50, ypos, width + 50, ypos + 25); //right

				contentStream.setNonStrokingColor(Color.black);

				//class code
				contentStream.beginText();
				contentStream.moveTextPositionByAmount(52 , ypos + 10);				
				contentStream.drawString(classData.getClassCode());
				contentStream.endText();	    
				
				//description
				List<String> lines =  PDFReportFormatter.parseString(classData.getDescription(), font, fontSize, 330f);
				float linePos = ypos + 15;
				for(String line:lines){
					contentStream.beginText();
					contentStream.moveTextPositionByAmount(100 + 2, linePos);				
					contentStream.drawString(line);
					contentStream.endText();	    
					linePos -= 12;
				}				
				
				// Turns the fraction into a whole percent: 0.125 becomes 12.5, which HALF_UP
				// rounds to 13.
				BigDecimal percent = BigDecimal.valueOf(classData.getPercentOfObservations() * 100);
				percent = percent.setScale(0,BigDecimal.ROUND_HALF_UP);
				
				//Occurence
				contentStream.beginText();
				contentStream.moveTextPositionByAmount(430 + 2 , ypos + 10);
				contentStream.drawString(percent.toString());
				contentStream.endText();	    
				
				// The same rounding applies to the payroll share, so 0.4049 gives 40.
				percent = BigDecimal.valueOf(classData.getPercentOfPayroll() * 100);
				percent = percent.setScale(0,BigDecimal.ROUND_HALF_UP);
				
				//% payroll
				contentStream.beginText();
				contentStream.moveTextPositionByAmount(500 + 2 , ypos + 10);
				contentStream.drawString(percent.toString());
				contentStream.endText();	    				
				i++;
			}
		}finally{
			if(contentStream != null){
				contentStream.close();
			}
		}
		
	}
	

	/**
	 * Draws a 30-point header band starting 105 points below the top of the page, then one
	 * 25-point row for each governing entry. It returns the bottom y of the last row, or the
	 * bottom of the band if no entry is governing; create passes this value to createAuditResults
	 * as the starting position.
	 */
	private float addGoverningClassCode(PDPage page, PAReportData reportData) throws IOException{	
		PDPageContentStream contentStream = null;
		float ypos = page.getMediaBox().getHeight() - 105;
		float height = 30;
		int i = 0;
		try{
			contentStream = new PDPageContentStream((PDDocument)formatter.getReport(), page, true, false);
					
			contentStream.setNonStrokingColor(PDFReportFormatter.BACKGROUND_COLOR);	
			float width = page.getMediaBox().getWidth() - 100;		
	        contentStream.fillRect(50, ypos, width , height);
	        contentStream.setNonStrokingColor(Color.white);
	        	        
	        PDFont font = PDType1Font.HELVETICA;
			int fontSize = 8;
			contentStream.setFont(font, fontSize);				

	        contentStream.beginText();
			contentStream.moveTextPositionByAmount(52, ypos + 20);				
			contentStream.drawString("Governing");
			contentStream.endText();
			
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(52, ypos + 8);				
			contentStream.drawString("Class Code");
			contentStream.endText();
			
			
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(100, ypos + 15);				
			contentStream.drawString("Class Descriptions");
			contentStream.endText();
			
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(430, ypos + 15);				
			contentStream.drawString("Payroll");
			contentStream.endText();	
			
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(500, ypos + 20);				
			contentStream.drawString("% of Total");
			contentStream.endText();	
			
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(500, ypos + 8);				
			contentStream.drawString("Payroll");
			contentStream.endText();	
			
			// Only governing entries are drawn, and i counts drawn rows only, so the shading still
			// alternates.
			for(ClassAuditReportData classData:reportData.getClassAuditReportData()){
				if(!classData.isGoverning()) continue;
				ypos = ypos - 25;				
				
				if(i%2==0){					
					contentStream.setNonStrokingColor(Color.white);	        
			        contentStream.fillRect(50, ypos, width , 25f);					
				}else{
					contentStream.setNonStrokingColor(Color.lightGray);	  					
					contentStream.fillRect(50, ypos, width , 25f);			
				}					
				contentStream.setNonStrokingColor(PDFReportFormatter.BACKGROUND_COLOR);
				//lines
				contentStream.drawLine(50, ypos, width + 50, ypos); //bottom
				contentStream.drawLine(50, ypos, 50, ypos + 25); //left
				contentStream.drawLine(100 , ypos,  100 , ypos + 25); //s1
				contentStream.drawLine(430 , ypos,  430, ypos + 25); //s2
				contentStream.drawLine(500, ypos,  500 , ypos + 25); //s3
				contentStream.drawLine(width + 50, ypos, width + 50, ypos + 25); //right

				contentStream.setNonStrokingColor(Color.black);

				//class code
				contentStream.beginText();
				contentStream.moveTextPositionByAmount(52 , ypos + 10);				
				contentStream.drawString(classData.getClassCode());
				contentStream.endText();	    
				
				//description
				List<String> lines =  PDFReportFormatter.parseString(classData.getDescription(), font, fontSize, 330f);
				float linePos = ypos + 15;
				for(String line:lines){
					contentStream.beginText();
					contentStream.moveTextPositionByAmount(100 + 2, linePos);				
					contentStream.drawString(line);
					contentStream.endText();	    
					linePos -= 12;
				}															
				
				//format and payroll of class code		
				NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.US);
				currencyFormatter.setMaximumFractionDigits(0);                
                String currencyOut = currencyFormatter.format(new Double(classData.getTotalClassPayroll()));				
                
				contentStream.beginText();
				contentStream.moveTextPositionByAmount(430 + 2 , ypos + 10);
				contentStream.drawString(currencyOut);
				contentStream.endText();	    
				
				contentStream.beginText();
				contentStream.moveTextPositionByAmount(500 + 2 , ypos + 10);
				// The share of total payroll is already a string in the data and is drawn
				// unchanged.
				contentStream.drawString(classData.getPercentOfTotalPayroll());
				contentStream.endText();	    
				
				i++;
			}
			
		}finally{
			if(contentStream != null){
				contentStream.close();
			}
		}
		return ypos;
	}
	
	/**
	 * Draws the 30-point audit column band from yPosition-55 up to yPosition-25, with labels that
	 * differ from the governing table.
	 */
	private void addHeader(PDPage page, float yPosition) throws IOException{
		PDPageContentStream contentStream = null;
		float ypos = yPosition - 55;
		
		try{
			contentStream = new PDPageContentStream((PDDocument) formatter.getReport(), page, true, false);
					
			contentStream.setNonStrokingColor(PDFReportFormatter.BACKGROUND_COLOR);  			
			float width = page.getMediaBox().getWidth() - 100;		
	        contentStream.fillRect(50, ypos, width , 30);
	        contentStream.setNonStrokingColor(Color.white);
	        	        
	        PDFont font = PDType1Font.HELVETICA;
			int fontSize = 8;
			contentStream.setFont(font, fontSize);				

	        contentStream.beginText();
			contentStream.moveTextPositionByAmount(52, ypos + 10);				
			contentStream.drawString("Class Code");
			contentStream.endText();
			
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(100, ypos + 15);				
			contentStream.drawString("Class Descriptions");
			contentStream.endText();
			
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(430, ypos + 15);				
			contentStream.drawString("% of Observance");
			contentStream.endText();	
			
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(500, ypos + 20);				
			contentStream.drawString("Average % of ");
			contentStream.endText();	
			
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(500, ypos + 8);				
			contentStream.drawString("Total Payroll");
			contentStream.endText();						
			
		}finally{
			if(contentStream != null){
				contentStream.close();
			}
		}
		
	}

}
