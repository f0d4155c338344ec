package com.quatator.intkit.workerscomp.analytics.report.pdf;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Builds the report score chart including textual information.
 *
 */

public class ScoreChartCreator {

    private static final Color[] SCORE_COLORS = {
                                             new Color(0x32, 0x95, 0x55) , 
                                             new Color(0x37, 0xBC, 0x61),
                                             new Color(0x70, 0xDB, 0x93), 
                                             new Color(0xCC, 0xFF, 0xCC), 
                                             new Color(0xBC, 0xED, 0x91), 
                                             new Color(0xAD, 0xFF, 0x2F), 
                                             new Color(0xCA, 0xFF, 0x70), 
                                             new Color(0xE9, 0x96, 0x7A), 
                                             new Color(0xFF, 0x7F, 0x50), 
                                             new Color(0xFF, 0x40, 0x40) };
    private PDPage page;
    private RiskScorePDFData reportData;

    /** 
     * Constructor
     */
    public ScoreChartCreator(final PDPage page, final RiskScorePDFData reportData) {
        this.page = page;
        this.reportData = reportData;
    }

    /**
     * Build the report chart.
     * 
     * @param pdfDocument
     *            The PDF document to which this chart will be added.
     * @param currentReportPosition
     *            The location within the PDF document at which this chart
     *            should be added. PDF uses cartesian coordinates, that is, the
     *            beginning of a page represents zero. All the calculations
     *            related to the inner components of the chart will be made
     *            relative to this value.
     *   
     * @return int - The point within the PDF document where the next PDF element can be added.
     * @throws IOException - If any exceptions occur while interacting with the PDF document.
     */
    public int buildChart(final PDDocument pdfDocument, final int currentReportPosition) throws IOException {

        // Let's work out the score chart size / position:
        final int WIDTH = (int) page.getMediaBox().getWidth() - 100;
        final int HEIGHT = 280;
        PDPageContentStream contentStream = null;
        int fontSize = 8;
        PDFont font = PDType1Font.HELVETICA;
        
        try {
            contentStream = new PDPageContentStream(pdfDocument, page, true, false);
            contentStream.setFont(font, fontSize);
    
            contentStream.setNonStrokingColor(PDFReportFormatter.BACKGROUND_COLOR);
            contentStream.fillRect(50, currentReportPosition - 20, WIDTH, 20);
    
            contentStream.drawLine(50, currentReportPosition, WIDTH + 50, currentReportPosition);
            contentStream.drawLine(50, currentReportPosition - HEIGHT, WIDTH + 50, currentReportPosition - HEIGHT);
    
            contentStream.drawLine(50, currentReportPosition - HEIGHT, 50, currentReportPosition);
            contentStream.drawLine(WIDTH + 50, currentReportPosition - HEIGHT, WIDTH + 50, currentReportPosition);
            contentStream.drawLine(50, currentReportPosition - 110, WIDTH + 50, currentReportPosition - 110);
    
            contentStream.setNonStrokingColor(Color.white);
            contentStream.setFont(font, 12);
            contentStream.beginText();
            contentStream.moveTextPositionByAmount(55, currentReportPosition - 14);
            contentStream.drawString(reportData.getReportTitle());
            contentStream.endText();
            
        }
        finally {
            if(contentStream != null) {
                contentStream.close(); // For simply creating text the stream can be closed here. 
            }
        }
        
        writeScoreBar(pdfDocument, currentReportPosition);
        final ReportChart chart = new ReportChart(page, reportData);
        chart.buildReportChart(pdfDocument, currentReportPosition - 120);
        
        return currentReportPosition - HEIGHT;
    }

    /**
     * Builds the score bar and the textual representation of the chart.
     * 
     * @param pdfDocument
     *            The PDF document to which this chart will be added.
     * @param currentReportPosition
     *            The location within the PDF document at which this chart
     *            should be added. PDF uses cartesian coordinates, that is, the
     *            beginning of a page represents zero. All the calculations
     *            related to the inner components of the chart will be made
     *            relative to this value.
     * @throws IOException
     *             If any exceptions occur while interacting with the PDF
     *             document.
     */
    private void writeScoreBar(final PDDocument pdfDocument, final int currentReportPosition) throws IOException {
        
        // Let's work out the score chart size / position:
        final int WIDTH = (int) page.getMediaBox().getWidth();
        int fontSize = 12;
        PDFont font = PDType1Font.HELVETICA;
        
        PDPageContentStream contentStream = null;
        try {
            contentStream = new PDPageContentStream(pdfDocument, page, true, false);
            contentStream.setFont(font, fontSize);
            
            contentStream.setNonStrokingColor(PDFReportFormatter.BACKGROUND_COLOR);
            contentStream.beginText();
            float titleWidth = (font.getStringWidth(reportData.getScoreTitle()) / 1000) * fontSize;

            int xpos = 50 + (WIDTH / 2 - (int) titleWidth - 60) / 2;
            contentStream.moveTextPositionByAmount(xpos, currentReportPosition - 40);
            contentStream.drawString(reportData.getScoreTitle());
            contentStream.endText();

            final int boxwidth = (WIDTH / 2 - 60) / 10;
            int start = 60;
            final int bin = Integer.parseInt(reportData.getReportData().getScoreValue()) - 1;

            int ypos = currentReportPosition - 65;
            for (int i = 0; i < 10; i++) {
                contentStream.setNonStrokingColor(SCORE_COLORS[i]);
                contentStream.fillRect(start + boxwidth * i, ypos, boxwidth, 20);
            }

            contentStream.setNonStrokingColor(PDFReportFormatter.BACKGROUND_COLOR);
            contentStream.drawLine(start, ypos, start + boxwidth * 10, ypos);
            contentStream.drawLine(start, ypos + 20, start + boxwidth * 10, ypos + 20);
            for (int i = 0; i < 11; i++) {
                contentStream.drawLine(start + boxwidth * i, ypos, start + boxwidth * i, ypos + 20);
            }

            contentStream.beginText();
            contentStream.moveTextPositionByAmount(start + boxwidth * bin + 4, ypos + 5);
            contentStream.setFont(font, 8);
            contentStream.drawString(reportData.getBinValue());
            contentStream.endText();

            start += boxwidth / 2;

            for (int i = 0; i < 10; i++) {
                contentStream.beginText();
                contentStream.moveTextPositionByAmount(start + boxwidth * i, ypos - 10);
                contentStream.drawString(Integer.toString(i + 1));
                contentStream.endText();
            }

            contentStream.beginText();
            contentStream.moveTextPositionByAmount(60, ypos - 20);
            contentStream.drawString(reportData.getLowerLegend());
            contentStream.endText();

            float legendWidth;

            contentStream.beginText();
            legendWidth = (font.getStringWidth(reportData.getHigherLegend()) / 1000) * 8;
            xpos = WIDTH / 2 - (int) legendWidth;

            contentStream.moveTextPositionByAmount(xpos - 10, ypos - 20);
            contentStream.drawString(reportData.getHigherLegend());
            contentStream.endText();

            start = WIDTH / 2 + 5;
            final int interwidth = WIDTH / 2 - 65;
            contentStream.setNonStrokingColor(PDFReportFormatter.BACKGROUND_COLOR);
            contentStream.fillRect(start, ypos + 20, interwidth, 20);

            contentStream.beginText();
            contentStream.setFont(font, 12);
            contentStream.setNonStrokingColor(Color.white);
            legendWidth = (font.getStringWidth("Interpretation") / 1000) * 12;

            xpos = start + (interwidth - (int) legendWidth) / 2;
            contentStream.moveTextPositionByAmount(xpos, ypos + 25);
            contentStream.drawString("Interpretation");
            contentStream.endText();

            contentStream.setNonStrokingColor(PDFReportFormatter.BACKGROUND_COLOR);
            contentStream.drawLine(start, ypos - 40, start + interwidth, ypos - 40);
            contentStream.drawLine(start, ypos - 40, start, ypos + 40);
            contentStream.drawLine(start + interwidth, ypos - 40, start + interwidth, ypos + 40);

            contentStream.setFont(font, 8);
            final List<String> lines = PDFReportFormatter.parseString(reportData.getReportData().getInterpretation(),
                    font, 8, interwidth - 10);
            float linePos = ypos;
            for (final String line : lines) {
                contentStream.beginText();
                contentStream.moveTextPositionByAmount(start + 2, linePos);
                contentStream.drawString(line);
                contentStream.endText();
                linePos -= 9;
            }
        }
        finally {
            if(contentStream != null) {
                contentStream.close();
            }
        }
    }

    /**
     * @param page
     *            the page to set
     */
    public void setPage(final PDPage page) {
        this.page = page;
    }

    /**
     * @return the page
     */
    public PDPage getPage() {
        return page;
    }

    /**
     * @param reportData
     *            the reportData to set
     */
    public void setReportData(final RiskScorePDFData reportData) {
        this.reportData = reportData;
    }

    /**
     * @return the reportData
     */
    public RiskScorePDFData getReportData() {
        return reportData;
    }
}
