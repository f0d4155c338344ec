/*
 * Tests two rules directly, with no servlet in between: how TurnstileWorkflowManager sorts the
 * Messages and Forms of a recognition response, and how MarginRemover trims the white rows around
 * the ink of a page image. The response test expects form names to be trimmed, status 2004
 * messages listed once per layout name, and status 2001 messages grouped by file into page
 * numbers, leaving out a message whose PageNumber is empty.
 */
package com.quatator.intkit.core.turnstile;

import static org.junit.Assert.assertEquals;

import com.quatator.intkit.TestStart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the forms jobs rest on: form classification by status code, margin removal of page images.
 */
public class TurnstileRulesTest {

    @BeforeClass
    public static void start() {
        TestStart.start();
    }

    @Test
    public void formsAreClassifiedByStatusCodeNotSupportedOnceAndPagesGroupedByFile() throws Exception {
        Document doc = new SAXBuilder().build(new StringReader("<FormServerResponse><Status><Messages>"
                + "<Message><StatusCode>2004</StatusCode><LayoutIdentiferText>ACORD 137</LayoutIdentiferText></Message>"
                + "<Message><StatusCode>2004</StatusCode><LayoutIdentiferText>ACORD 137</LayoutIdentiferText></Message>"
                + "<Message><StatusCode>2001</StatusCode><FileName>a.pdf</FileName><PageNumber>3</PageNumber></Message>"
                + "<Message><StatusCode>2001</StatusCode><FileName>a.pdf</FileName><PageNumber>5</PageNumber></Message>"
                + "<Message><StatusCode>2001</StatusCode><FileName>b.pdf</FileName><PageNumber></PageNumber></Message>"
                + "</Messages></Status><ProcessDetails><Forms><Form><FormName> ACORD 125 </FormName></Form></Forms></ProcessDetails>"
                + "</FormServerResponse>"));
        TurnstileWorkflowManager manager = new TurnstileWorkflowManager();
        // FormName ' ACORD 125 ' is expected back trimmed.
        assertEquals(Collections.singletonList("ACORD 125"), manager.getFormsProcessed(doc));
        // The two identical 2004 messages must give ACORD 137 only once.
        assertEquals(Collections.singletonList("ACORD 137"), manager.getFormsNotSupported(doc));
        // b.pdf has an empty page number, so it does not appear in the map, while a.pdf keeps its
        // pages in order.
        assertEquals(Map.of("a.pdf", Arrays.asList(3, 5)), manager.getFormsNotRecognized(doc));
    }

    private static BufferedImage page(int height, int inkFrom, int inkTo) {
        // A white page 200 pixels wide, with rows inkFrom through inkTo inclusive painted black,
        // so the ink is inkTo - inkFrom + 1 rows high.
        BufferedImage image = new BufferedImage(200, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, height);
        g.setColor(Color.BLACK);
        g.fillRect(0, inkFrom, 200, inkTo - inkFrom + 1);
        return image;
    }

    /**
     * Case one keeps the 301 ink rows from 300 to 600 plus 40 above and 40 below, which is 381.
     * Case two has 40 white rows above (0 to 39) and 39 below (161 to 199), none over 40, so the
     * height stays 200.
     */
    @Test
    public void whiteMarginsBeyondFortyRowsAreCutAboveAndBelow() {
        // ink on rows 300-600 of 1000: 40 white rows are kept on each side
        assertEquals(381, new MarginRemover(page(1000, 300, 600)).removeHorizontalMargins().getHeight());
        // margins of 40 rows or less stay
        assertEquals(200, new MarginRemover(page(200, 40, 160)).removeHorizontalMargins().getHeight());
    }
}
