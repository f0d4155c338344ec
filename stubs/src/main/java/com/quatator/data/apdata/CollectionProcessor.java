// Stand-in for the host platform's com.quatator.data.apdata.CollectionProcessor: holds the data collection a request works on.
package com.quatator.data.apdata;

import com.quatator.domXML.APDataCollection;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.workitem.model.WorkItemType;

/** The data collection of a request and the screen input loaded into it. */
public class CollectionProcessor {

    private APDataCollection apDataCollection;
    private HTMLDataContainer screenInput;

    public APDataCollection getAPDataCollection() {
        return apDataCollection;
    }

    public void setAPDataCollection(APDataCollection apDataCollection) {
        this.apDataCollection = apDataCollection;
    }

    /** Keeps the posted input (the platform maps it to data paths through the page definition). */
    public void loadScreenInput(HTMLDataContainer input, boolean merge) {
        this.screenInput = input;
    }

    /** The data type a work item of the given type is stored under (APDOMDBManager's dataType): the type's code. */
    public static int resolveDomainType(WorkItemType workItemType) {
        return workItemType.getCode();
    }
}
