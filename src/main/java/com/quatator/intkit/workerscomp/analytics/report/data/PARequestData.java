package com.quatator.intkit.workerscomp.analytics.report.data;

/**
 * Entity class to store details about the request for predictive analytics.
 * It represents the data sent by the user as an initial request.
 *
 */
public class PARequestData {

    /**
     * Loss counts default to 0 and are stored as given, with no check for negative values.
     */
    private int firstYearLossCount = 0;
    private int secondYearLossCount = 0;
    private int thirdYearLossCount = 0;

    /**
     * Set the First Year Loss Count.
     *
     * @param firstYearLossCount the firstYearLossCount to set
     */
    public void setFirstYearLossCount(int firstYearLossCount) {
        this.firstYearLossCount = firstYearLossCount;
    }

    /**
     * Get the First Year Loss Count.
     *
     * @return the firstYearLossCount
     */
    public int getFirstYearLossCount() {
        return firstYearLossCount;
    }

    /**
     * Set the Second Year Loss Count.
     *
     * @param secondYearLossCount the secondYearLossCount to set
     */
    public void setSecondYearLossCount(int secondYearLossCount) {
        this.secondYearLossCount = secondYearLossCount;
    }

    /**
     * Get the Second Year Loss Count.
     *
     * @return the secondYearLossCount
     */
    public int getSecondYearLossCount() {
        return secondYearLossCount;
    }

    /**
     * Set the Third Year Loss Count.
     *
     * @param thirdYearLossCount the thirdYearLossCount to set
     */
    public void setThirdYearLossCount(int thirdYearLossCount) {
        this.thirdYearLossCount = thirdYearLossCount;
    }

    /**
     * Get the Third Year Loss Count.
     *
     * @return the thirdYearLossCount
     */
    public int getThirdYearLossCount() {
        return thirdYearLossCount;
    }

}
