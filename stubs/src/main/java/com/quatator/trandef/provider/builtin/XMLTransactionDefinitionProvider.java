// Stand-in for the host platform's com.quatator.trandef.provider.builtin.XMLTransactionDefinitionProvider: the provider that
// serves pages from the XML transaction definitions; plug-ins extend it to change pages.
package com.quatator.trandef.provider.builtin;

import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.provider.CompoundKey;

import java.io.Serializable;

/** Serves the pages of one LOB as defined; interest 2 ("mildly interested") in every page. */
public class XMLTransactionDefinitionProvider implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lob;

    /** How much this provider wants to shape the page: 2 for its own pages. */
    public int interestLevelInPage(CompoundKey pageKey, PreConditions preconditions) {
        return 2;
    }

    /** The XML definition needs no change. */
    public void alterPage(Page page, PreConditions preconditions) {
    }

    /** The LOB this provider serves (set by the platform from its configuration). */
    public String getLob() {
        return lob;
    }

    public void setLob(String lob) {
        this.lob = lob;
    }
}
