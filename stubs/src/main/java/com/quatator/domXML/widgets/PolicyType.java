// Stand-in for the host platform's com.quatator.domXML.widgets.PolicyType: tells personal from commercial data by its policy aggregate.
package com.quatator.domXML.widgets;

import com.quatator.domXML.APDataCollection;

/**
 * The policy kind of a data collection: 0 none, 1 personal (PersPolicy), 2 commercial (CommlPolicy).
 */
public class PolicyType {

    private final int type;

    /** @param data the data collection to inspect */
    public PolicyType(APDataCollection data) {
        if (data.exists("PersPolicy")) {
            type = 1;
        } else if (data.exists("CommlPolicy")) {
            type = 2;
        } else {
            type = 0;
        }
    }

    /** @return 0 none, 1 personal, 2 commercial */
    public int getPolicyType() {
        return type;
    }

    /** @return "PersPolicy", "CommlPolicy", or "" when there is no policy aggregate */
    public String getPolicyAggregateElementPath() {
        return type == 1 ? "PersPolicy" : type == 2 ? "CommlPolicy" : "";
    }
}
