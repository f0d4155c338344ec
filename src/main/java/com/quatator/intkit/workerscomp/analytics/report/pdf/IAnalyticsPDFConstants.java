package com.quatator.intkit.workerscomp.analytics.report.pdf;

/**
 * Provides the defaults for the Anayltics Report PDF.
 */
public interface IAnalyticsPDFConstants {

    /**
     * Used for position values.
     */
    int POSITION_25 = 25;

    /**
     * The offset for the class code.
     */
    int CLASS_POSITION_OFFSET = 120;

    // Position values
    /**
     * Used for position values.
     */
    int POSITION_5 = 5;

    /**
     * Used for position values.
     */
    int POSITION_10 = 10;

    /**
     * Used for position values.
     */
    int POSITION_20 = 20;

    /**
     * Used for position values.
     */
    int POSITION_30 = 30;

    /**
     * Used for position values.
     */
    int POSITION_35 = 35;

    /**
     * Used for position values.
     */
    int POSITION_40 = 40;

    /**
     * Used for position values.
     */
    int POSITION_50 = 50;

    /**
     * Used for position values.
     */
    int POSITION_55 = 55;

    /**
     * Used for position values.
     */
    int POSITION_60 = 60;

    /**
     * Used for position values.
     */
    int POSITION_70 = 70;

    /**
     * Used for position values.
     */
    int POSITION_75 = 75;

    /**
     * Used for position values.
     */
    int POSITION_80 = 80;

    /**
     * Used for position values.
     */
    int POSITION_85 = 85;

    /**
     * Used for position values.
     */
    int POSITION_90 = 90;

    /**
     * Used for position values.
     */
    int POSITION_100 = 100;

    /**
     * Used for position values.
     */
    int POSITION_105 = 105;

    /**
     * Used for position values.
     */
    int POSITION_120 = 120;

    /**
     * Used for position values.
     */
    int POSITION_125 = 125;

    /**
     * Used for position values.
     */
    int POSITION_130 = 130;

    /**
     * Used for position values.
     */
    int POSITION_135 = 135;

    /**
     * Used for position values.
     */
    int POSITION_140 = 140;

    /**
     * Used for position values.
     */
    int POSITION_150 = 150;

    /**
     * Used for position values.
     */
    int POSITION_155 = 155;

    /**
     * Used for position values.
     */
    int POSITION_165 = 165;

    /**
     * Used for position values.
     */
    int POSITION_195 = 195;

    /**
     * Used for position values.
     */
    int POSITION_200 = 200;

    /**
     * Used for position values.
     */
    int POSITION_220 = 220;

    /**
     * Used for position values.
     */
    int POSITION_250 = 250;

    /**
     * Used for position values.
     */
    int POSITION_255 = 255;

    /**
     * Used for position values.
     */
    int POSITION_270 = 270;

    /**
     * Used for position values.
     */
    int POSITION_320 = 320;

    /**
     * Used for position values.
     */
    int POSITION_325 = 325;

    /**
     * Used for position values.
     */
    int POSITION_330 = 330;

    /**
     * Used for position values.
     */
    int POSITION_415 = 415;

    /**
     * Used for position values.
     */
    int POSITION_420 = 420;

    /**
     * Used for position values.
     */
    int POSITION_430 = 430;

    /**
     * Used for position values.
     */
    int POSITION_435 = 435;

    /**
     * Used for position values.
     */
    int POSITION_450 = 450;

    /**
     * Used for position values.
     */
    int POSITION_455 = 455;

    /**
     * Used for position values.
     */
    int POSITION_480 = 480;

    /**
     * Used for position values.
     */
    int POSITION_485 = 485;

    /**
     * Used for position values.
     */
    int POSITION_490 = 490;

    /**
     * Used for position values.
     */
    int POSITION_505 = 505;

    /**
     * Used for position values.
     */
    int POSITION_515 = 515;

    /**
     * Used for position values.
     */
    int POSITION_550 = 550;

    /**
     * Used for position values.
     */
    int POSITION_555 = 555;

    /**
     * Used for position values.
     */
    int POSITION_600 = 600;

    /**
     * Used for position values.
     */
    int POSITION_605 = 605;

    /**
     * Used for position values.
     */
    int POSITION_670 = 670;

    /**
     * Used for position values.
     */
    int POSITION_675 = 675;

    /**
     * Used for position values.
     */
    int POSITION_740 = 740;

    /**
     * The offset from the top of the page.
     */
    int PAGE_TOP_OFFSET = 200;

    // Font values

    /**
     * Used for font sizes.
     */
    int FONT_SIZE_18 = 18;

    /**
     * Used for font sizes.
     */
    int FONT_SIZE_14 = 14;

    /**
     * Used for font sizes.
     */
    int FONT_SIZE_12 = 12;

    /**
     * Used for font sizes.
     */
    int FONT_SIZE_10 = 10;

    /**
     * Used for font sizes.
     */
    int FONT_SIZE_8 = 8;

    /**
     * Used for font sizes.
     */
    int FONT_SIZE_6 = 6;

    // Multipliers

    /**
     * Used for multiplying values.
     */
    float FLOAT_POINT_5 = .5f;

    /**
     * Used for multiplying values.
     */
    float FLOAT_POINT_9 = .9f;

    /**
     * Used for multiplying values.
     */
    float FLOAT_3 = 3f;
}
