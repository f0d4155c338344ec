/*
 * Stores a full name string and, when it is set, splits it on single spaces into last, first and
 * middle parts passed to the inherited setName.
 */
package com.quatator.intkit.core.security.model;

import com.quatator.security.model.impl.UserInfo;
import com.quatator.utils.text.StringUtilities;

public class IntKitUserInfo extends UserInfo {



    private static final long serialVersionUID = -3980766246248887381L;
    private String fullName;

    @Override
    public String getFullName () {
        return this.fullName;
    }

    public void setFullName (final String fullName) {
        this.fullName = fullName;

        // split the full name into last, first and middle name parts
        if (!StringUtilities.isEmpty(fullName)) {
            final String[] nameParts = fullName.split(" ");

            // Examples: "Ann Lee" gives last Lee, first Ann. "Ann Marie Lee" gives last Lee, first
            // Ann, middle Marie. "Mary Ann Jo Smith" gives last Smith, first "Mary Ann", middle
            // Jo.
            switch (nameParts.length) {
                case 1:
                    setName(nameParts[0], null, null);
                break;
                case 2:
                    setName(nameParts[1], nameParts[0], null);
                break;
                case 3:
                    setName(nameParts[2], nameParts[0], nameParts[1]);
                break;
                default:
                    setName(nameParts[nameParts.length - 1], nameParts[0] + " " + nameParts[1], nameParts[2]);
            }
        }
    }

}
