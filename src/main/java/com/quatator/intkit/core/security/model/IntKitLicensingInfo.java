/*
 * Holds an immutable expiration date, state and lob triple and tests one triple against another
 * used as a search pattern. matches combines a date test with wildcard-aware state and lob tests,
 * search applies matches to each element of a collection, and isExpired reuses the date test with
 * its result negated. A "*" on either side of a state or lob comparison matches any value, and a
 * null date on either side counts as a match. The lob string also serves as the identity, and the
 * display name is looked up through LOBCode.
 */
package com.quatator.intkit.core.security.model;

import com.quatator.domXML.widgets.LOBCode;
import com.quatator.id.Id;
import com.quatator.service.text.EqualityChecker;
import com.quatator.utils.APDate;
import com.quatator.utils.HashCodeCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IntKitLicensingInfo implements Serializable, IDisplayIdentity{


    private static final long serialVersionUID = 5212289910107282700L;

    private final APDate expirationDate;

    private final String state;

    private final String lob;

    public IntKitLicensingInfo (final APDate expirationDate, final String state, final String lob) {
        this.expirationDate = expirationDate;
        this.state = state;
        this.lob = lob;
    }

    @Override
    public boolean equals (final Object other) {
        boolean equalsResult = false;
        if (this == other) {
            equalsResult = true;
        } else if (other instanceof IntKitLicensingInfo) {
            final IntKitLicensingInfo licensingInfo = (IntKitLicensingInfo) other;

            // Equality compares all three fields pairwise, and hashCode uses the same three fields
            // so that equal objects produce equal hashes.
            equalsResult = EqualityChecker.areEqual(new Object[] {this.expirationDate, licensingInfo.expirationDate,
                                                                  this.state, licensingInfo.state, this.lob, licensingInfo.lob,});

        }
        return equalsResult;
    }

    @Override
    public int hashCode () {
        return HashCodeCalculator.calculate(new Object[] {this.expirationDate, this.state, this.lob,});
    }

    /**
     * Passes when this entry's expiration date is on or after the search date (compare result >=
     * 0). If either date is null the test passes, so an entry without an expiration date is never
     * reported expired by isExpired.
     */
    private boolean expiryDateMatches (final APDate searchDate) {
        if (this.expirationDate != null && searchDate != null) {
            return APDate.compare(this.expirationDate, searchDate) >= 0L;
        } else {
            return true;
        }
    }

    /**
     * If either side is "*" the method returns true without comparing. Otherwise it uses
     * EqualityChecker, so "TX" against "*" matches but "TX" against "CA" does not.
     */
    private static boolean fuzzyStringMatches (final String thisValue, final String thatValue) {
        if (!"*".equals(thisValue) && !"*".equals(thatValue)) {
            return EqualityChecker.areEqual(new Object[] {thisValue, thatValue,});
        } else { // the star wild card matches any value
            return true;
        }
    }

    private boolean stateMatches (final String state) {
        return fuzzyStringMatches(this.state, state);
    }

    private boolean lobMatches (final String lob) {
        return fuzzyStringMatches(this.lob, lob);
    }

    /**
     * All three tests must pass. compareInfo must not be null, because its fields are read
     * directly.
     */
    public boolean matches (final IntKitLicensingInfo compareInfo) {
        return expiryDateMatches(compareInfo.expirationDate) && stateMatches(compareInfo.state) && lobMatches(compareInfo.lob);
    }

    /**
     * Returns a new list holding the matching candidates in the collection's iteration order. An
     * empty collection, or one with no matches, yields an empty list.
     */
    public static List<IntKitLicensingInfo> search (final Collection<IntKitLicensingInfo> collection,
                                                    final IntKitLicensingInfo searchLicensingInfo) {
        final List<IntKitLicensingInfo> resultSet = new ArrayList<IntKitLicensingInfo>();
        for (final IntKitLicensingInfo candidate : collection) {
            if (candidate.matches(searchLicensingInfo)) {
                resultSet.add(candidate);
            }
        }
        return resultSet;
    }

    @Override
    public String toString () {
        return "IntKitLicensingInfo [expirationDate=" + this.expirationDate + ", state=" + this.state + ", lob=" + this.lob + "]";
    }

    public APDate getExpirationDate () {
        return this.expirationDate;
    }

    /**
     * Example: if the expiration date is later than dateOfComparison, compare returns a value >=
     * 0, so the entry is not expired. An earlier expiration date makes it expired.
     */
    public boolean isExpired (final APDate dateOfComparison) {
        return !expiryDateMatches(dateOfComparison);
    }

    public String getState () {
        return this.state;
    }

    public String getLob () {
        return this.lob;
    }

    @Override
    public Id getId () {
        // The identity comes from lob alone, so two entries with the same lob but different dates
        // or states share an equal Id.
        return new Id(this.lob);
    }

    @Override
    public String getDisplayName () {
        return LOBCode.getLOBType(this.lob).getDescription();
    }

}
