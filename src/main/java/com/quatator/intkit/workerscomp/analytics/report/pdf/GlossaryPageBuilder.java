package com.quatator.intkit.workerscomp.analytics.report.pdf;

import com.quatator.logging.LoggingManager;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * This class is responsible for creating the glossary of terms page for the
 * Valens analytics PDF report.
 */
public final class GlossaryPageBuilder {

    /**
     * The logger for this program.
     */
    protected static final Logger LOGGER = LoggingManager
            .getLogger(GlossaryPageBuilder.class.getPackage().getName());

    // Glossary of Terms overall header
    private static final String HEADER = "Glossary of Terms";

    // Risk Score Bin
    private static final String RISK_SCORE_BIN = "Risk Score Bin";
    private static final String RISK_SCORE_BIN_TERM = "-The Risk Score report will display ten bins, or categories of "
            + "risk. The bins are a green to red spectrum, numbered 1 to 10. The lower number "
            + "bins (1-4) represent policies that present a low risk to the underwriter. The "
            + "higher number bins (6-10) represent policies that present a high risk to the "
            + "underwriter. Bin #5 represents the average level of risk on the spectrum.";

    // Risk Score
    private static final String RISK_SCORE = "Risk Score";
    private static final String RISK_SCORE_TERM = "-In the Risk Score report, we will report the risk score inside one "
            + "of the ten risk score bins. \"1.15\" is an example risk score.  The risk score "
            + "is partly calculated based on the experience modification. Risks scores will occur "
            + "within the range and not including 0 to 2.  A score of 1 is the average score "
            + "within the risk score range. A risk score of 1 means that the expected risk of the "
            + "policy is average compared to all other policies that belong to its bin. A risk "
            + "score less than 1 indicates the expected risk for the policy is lower than average, "
            + "and the underwriter should grant a credit. A risk score greater than 1 indicates "
            + "the expected risk for the policy is higher than average, and the underwriter should "
            + "grant a debit.";

    // Interpretation
    private static final String INTERPRETATION = "Interpretation (Risk Score report)";
    private static final String INTERPRETATION_TERM = "-The interpretation on the Risk Score report is where we will "
            + "provide a written business explanation of what the bin number and risk "
            + "score taken together mean for the underwriter. Valens example:"
            + "\"Prospective term loss ratios of policies in bin 7 are typically 7.5% to "
            + "15% higher than average within the Valen Consortium.\"";

    // Top 5
    private static final String TOP_FIVE = "Relative Importance of the Top 5 Risk Factors";
    private static final String TOP_FIVE_TERM = "-These are the five factors that had the most influence on "
            + "the calculation of the risk score. The factors are listed in order of influence, "
            + "with the most influential factor listed first. The length of the bar represents "
            + "the relative influence of that factor. Longer bar=greater influence. Factors that "
            + "drove the score lower are shown in green. Factors that drove the score higher are "
            + "shown in red.";

    // Misclassification Score
    private static final String MISCLASSIFICATION = "Misclassification Score";
    private static final String MISCLASSIFICATION_TERM = "-The Misclassification Score report displays the "
            + "misclassification score. Valens data model predicts the percent of exposure "
            + "misclassified on the policy, and this prediction is converted into the "
            + "misclassification score. There are ten possible scores a policy can earn, "
            + "numbered 1-10. The range of scores is displayed the same way as the risk score "
            + "bins, on a green to red spectrum. Misclassification scores 1 through 4 predict "
            + "that the policy has very little misclassified exposure."
            + "A misclassification "
            + "score of 5 predicts that the policy has a medium level of misclassified "
            + "exposure. Misclassification scores 6 through 10 predict that the policy has a "
            + "high chance of misclassified exposure.";

    private static final String MIS_INTERPRETATION = "Interpretation (Misclassification Score report)";
    private static final String MIS_INTERPRETATION_TERM = "-A written explanation of the misclassification score. "
            + "Valens example: \"% exposure misclassified for bin 1 generally falls between 0%-3%.\"";

    private static final String MIS_TOP_FIVE = "Relative Importance of the Top 5 Misclassification Factors";
    private static final String MIS_TOP_FIVE_TERM = "-These are the five factors that were most influential in "
            + "calculating the misclassification score. "
            + "The most influential factor is listed first, followed by the "
            + "remaining factors in descending order of importance. "
            + "The length of the bar"
            + " represents the relative influence of the factor. Red factors drove "
            + "the score higher, green factors drove the score lower.";

    // Governing
    private static final String GOVERNING = "Governing Class Code";
    private static final String GOVERNING_TERM = "-The class code on the work item with the highest payroll. "
            + "This is used for the Audit Results report.";

    // Audit Results Table
    private static final String AUDIT_TABLE = "Audit Results Table";
    private static final String AUDIT_TABLE_TERM = "-This table, provided with the Audit Results report, displays class codes "
            + "commonly found in conjunction with the governing class on the work item. The "
            + "Audit Results table columns are Class Code, Class Description, % of Occurrence, "
            + "and Average % of Total Payroll.";

    // % of Occurrence
    private static final String OCCURRENCE = "% of Occurrence";
    private static final String OCCURRENCE_TERM = "-A column of the Audit Results table. It explains how often a class code "
            + "that is not the governing class code appears on work items with the same governing "
            + "class code as the work item in the report. For example: The governing class code "
            + "on a work item is 6217. The Audit Results table for this work item says that the "
            + "% of Occurrence for class code 7380 is 20%. This means that 20% of work items with "
            + "the governing class code of 6217 also have the class code 7380 listed on the work "
            + "item.";

    // Average Payroll
    private static final String AVERAGE_PAYROLL = "Average % of Total Payroll";
    private static final String AVERAGE_PAYROLL_TERM = "-A column of the Audit Results table. It explains the payroll distribution "
            + "of non-governing class codes when they appear on work items with the reported "
            + "governing class code. For example: The governing class code "
            + "on a work item is 6217. The Audit Results table for this work item says that the "
            + "Average % of Total Payroll for class code 7380 is 33%. This means that of the total "
            + "payroll for work items with a governing class code of 6217, 33% of this total payroll "
            + "comes from the class code 7380.";

    /**
     * Creates an empty constructor
     */
    private GlossaryPageBuilder() {
        // Default constructor
    }

    /**
     * Creates the glossary of terms page for the risk score PDF, Misclassification PDF, and Audit
     * Results PDF reports.
     *
     * @param pdfDocument the PDDocument in which the PDPage is
     *            being used. This is needed to construct the
     *            PDPageContentStream, which lists the text
     *            contents of the page.
     *
     * @param page the PDPage to be turned into the glossary
     *            of terms page.
     *
     * @throws IOException if an error occurs while drawing the page
     */
    public static void createGlossaryPage(
            final PDDocument pdfDocument, final PDPage page)
            throws IOException {
        // Held outside the try so the finally block can close whatever stream was opened, even
        // when drawing fails partway.
        PDPageContentStream contentStream = null;
        try {

            // The box is inset 50 points on each side, so it spans the page width less 100; e.g. a
            // 612-point-wide page gives a 512-point box starting at x=50.
            float boxWidth = page.getMediaBox().getWidth() - 100;

            // Content stream for the elements of the page
            contentStream = new PDPageContentStream(pdfDocument, page, true,
                    false);

            // Creates the colored box containing the glossary of terms header
            contentStream.setNonStrokingColor(PDFReportFormatter.BACKGROUND_COLOR);
            PDFont font = PDType1Font.TIMES_ROMAN;
            int fontSize = 14;
            contentStream.setFont(font, fontSize);
            float boxHeight = 25;
            // PDF y runs upward from the bottom, so this places the box 15 points below the top
            // edge of the media box with its lower edge at ypos.
            float ypos = page.getMediaBox().getHeight() - 15
                    - boxHeight;
            contentStream.fillRect(50, ypos, boxWidth, boxHeight);

            // GLOSSARY OF TERMS HEADER
            contentStream.setNonStrokingColor(Color.white);
            // Type 1 font widths are in thousandths of a unit of text space, so dividing by 1000
            // and multiplying by the size gives points; half of the leftover page width centres
            // the header.
            float titleWidth = font.getStringWidth(HEADER) / 1000f
                    * fontSize;
            contentStream.beginText();
            contentStream.moveTextPositionByAmount(
                    (page.getMediaBox().getWidth() - titleWidth) / 2f,
                    ypos + 4);
            contentStream.drawString(HEADER);
            contentStream.endText();

            // The first term's baseline sits 10 points below the header box; each later term is
            // pushed a further 4-point margin below where the previous one ended.
            float startY = ypos - 10;
            float margin = 4f;

            // The fill colour stays white after the header, so it must be set back to black here
            // or every term would be drawn invisible on the white page.
            contentStream.setNonStrokingColor(Color.black);
            // Narrowing the wrap width by 10 points keeps the wrapped description lines a little
            // inside the right edge of the header box.
            boxWidth -= 10;

            // RISK SCORE BIN
            startY = addTerm(contentStream, RISK_SCORE_BIN, RISK_SCORE_BIN_TERM,
                    startY, boxWidth);

            // RISK SCORE
            startY = addTerm(contentStream, RISK_SCORE, RISK_SCORE_TERM,
                    startY - margin, boxWidth);

            // INTERPRETATION
            startY = addTerm(contentStream, INTERPRETATION, INTERPRETATION_TERM,
                    startY - margin, boxWidth);

            // TOP FIVE
            startY = addTerm(contentStream, TOP_FIVE, TOP_FIVE_TERM,
                    startY - margin, boxWidth);

            // Misclassification Score
            startY = addTerm(contentStream, MISCLASSIFICATION,
                    MISCLASSIFICATION_TERM, startY - margin, boxWidth);

            // INTERPRETATION
            startY = addTerm(contentStream, MIS_INTERPRETATION, MIS_INTERPRETATION_TERM,
                    startY - margin, boxWidth);

            // TOP FIVE
            startY = addTerm(contentStream, MIS_TOP_FIVE, MIS_TOP_FIVE_TERM,
                    startY - margin, boxWidth);

            // GOVERNING CLASS CODE
            startY = addTerm(contentStream, GOVERNING, GOVERNING_TERM,
                    startY - margin, boxWidth);

            // AUDIT RESULTS TABLE
            startY = addTerm(contentStream, AUDIT_TABLE, AUDIT_TABLE_TERM,
                    startY - margin, boxWidth);

            // % OF OCCURRENCE
            startY = addTerm(contentStream, OCCURRENCE, OCCURRENCE_TERM,
                    startY - margin, boxWidth);

            // % OF TOTAL PAYROLL
            addTerm(contentStream, AVERAGE_PAYROLL, AVERAGE_PAYROLL_TERM,
                    startY - margin, boxWidth);

        } catch (IOException e) {
            // A drawing failure is logged and not rethrown, so callers get a partly drawn page
            // instead of an IOException from this path.
            LOGGER.log(Level.SEVERE, "PDPageContentStream error", e);
        } finally {
            if (contentStream != null) {
                // Closing writes the content stream into the page; an IOException from close
                // itself is not caught and does propagate.
                contentStream.close();
            }
        }
    }

    /**
     * Returns the y position at the end of the added term,
     * and draws the term and the description to the page.
     *
     * @param contentStream the content stream to write
     *            the glossary elements to the page.
     *
     * @param term the term to be added to the page.
     *
     * @param details the description of the term.
     *
     * @param startY the y position of the page to start writing
     *            the term at.
     *
     * @param spaceWidth the width that the string can occupy.
     *
     * @return the y position at the end of the added term.
     *
     * @throws IOException if an error occurs while drawing the page
     */
    private static float addTerm(final PDPageContentStream contentStream,
                                 final String term, final String details,
                                 final float startY, final float spaceWidth)
            throws IOException {
        // Writes the term, then as much of the description as fits
        // on the same line after it. The rest of the description
        // is written on the following lines.

        // Draws the term
        PDFont termFont = PDType1Font.TIMES_BOLD;
        int fontSize = 10;
        contentStream.setFont(termFont, fontSize);
        contentStream.beginText();
        contentStream.moveTextPositionByAmount(50, startY);
        contentStream.drawString(term);
        contentStream.endText();

        // Width of the bold term in points, using the same thousandths-to-points conversion as the
        // header; the 2-point subtraction leaves a small gap before the description.
        float termWidth = fontSize * termFont.getStringWidth(term)
                / 1000f;
        float extraSpace = spaceWidth - termWidth - 2;

        // Draws the description
        PDFont pdfFont = PDType1Font.TIMES_ROMAN;
        contentStream.setFont(pdfFont, fontSize);
        // Holds the description, reduced to the remaining text if part
        // of it is put on the same line as the term.
        String description = details;

        // Only fill the term's line when there is room left after the term.
        if (extraSpace > 0) {
            // The description starts 2 points past the term's right end (term starts at x=50), and
            // only the remaining text comes back for wrapping.
            description = addFirstLine(contentStream, pdfFont, fontSize,
                    description, extraSpace, termWidth + 52, startY);
        }

        // Finds the height of the font
        float leading = fontSize * pdfFont.getFontDescriptor().getFontBoundingBox().getHeight()
                / 1000f;
        // The term's line is used, so start at the next line down
        float yPos = startY - leading;

        // Draws the rest of the description on the following lines.
        List<String> lines = PDFReportFormatter.parseString(
                description, pdfFont, fontSize, spaceWidth);
        // Each line moves down by one leading, and the returned y is one leading below the last
        // line drawn, which the caller offsets by its margin for the next term.
        for (String line : lines) {
            contentStream.beginText();
            contentStream.moveTextPositionByAmount(50, yPos);
            contentStream.drawString(line);
            contentStream.endText();
            yPos -= leading;
        }

        // When the whole description fits beside the term, this is just one leading below startY.
        return yPos;
    }

    /**
     * Adds as much of the string to the first line as possible,
     * and returns any remaining portion of the string to be
     * added to subsequent lines.
     *
     * @param contentStream the content stream to write
     *            the glossary elements to the page.
     *
     * @param pdfFont the font of the pdf document
     *
     * @param fontSize the size of the font
     *
     * @param textIn the string to be written
     *
     * @param spaceWidth the width that the string can occupy
     *
     * @param xPos the x position to put the description at
     *
     * @param yPos the y position to put the description at
     *
     * @return add remaining portion of the string to be added to subsequent lines
     *
     * @throws IOException if an error occurs while drawing the page
     */
    private static String addFirstLine(final PDPageContentStream contentStream,
                                       final PDFont pdfFont,
                                       final float fontSize,
                                       final String textIn,
                                       final float spaceWidth,
                                       final float xPos, final float yPos)
            throws IOException {

        String subString;
        int lastSpace = -1;

        String text = textIn;

        // Scans word boundaries one space at a time, keeping the longest prefix ending before a
        // space that still fits the given width.
        while (true) {
            int spaceIndex = text.indexOf(' ', lastSpace + 1);

            // No further space: the whole text is drawn and nothing is left for later lines when it
            // fits, or when it is a single word; otherwise it is cut at the last space below.
            if (spaceIndex < 0 && (lastSpace < 0
                    || fontSize * pdfFont.getStringWidth(text) / 1000f <= spaceWidth)) {
                // case entire phrase fits on one line.
                contentStream.beginText();
                contentStream.moveTextPositionByAmount(xPos, yPos);
                contentStream.drawString(text);
                contentStream.endText();
                return "";
            }

            subString = spaceIndex < 0 ? text : text.substring(0, spaceIndex);
            float size = fontSize * pdfFont.getStringWidth(subString)
                    / 1000f;

            // the text's size has exceeded the width allowed for the pdf
            if (size > spaceWidth) {
                // we are out of space, print the previous word and return
                subString = text.substring(0, lastSpace);
                contentStream.beginText();
                contentStream.moveTextPositionByAmount(xPos, yPos);
                contentStream.drawString(subString);
                contentStream.endText();
                // Starts at the beginning of the next word.
                text = text.substring(lastSpace).trim();
                return text;

            } else if (spaceIndex < 0) {
                return textIn;
            } else {
                lastSpace = spaceIndex;
            }
        }
    }
}
