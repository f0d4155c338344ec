// Stand-in for the host platform's com.quatator.data.apdata.CollectionProcessor: holds the data collection a request works on.
package com.quatator.data.apdata;

import com.quatator.domXML.APDataCollection;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.workitem.model.WorkItemType;

/** The data collection of a request and the screen input loaded into it. */
public class CollectionProcessor {

    private APDataCollection apDataCollection;

    public APDataCollection getAPDataCollection() {
        return apDataCollection;
    }

    public void setAPDataCollection(APDataCollection apDataCollection) {
        this.apDataCollection = apDataCollection;
    }

    /** The platform maps the posted input to data paths here; the stand-in does it in DataManager's staging. */
    public void loadScreenInput(HTMLDataContainer input, boolean merge) {
    }

    /** The data type a work item of the given type is stored under (APDOMDBManager's dataType): the type's code. */
    public static int resolveDomainType(WorkItemType workItemType) {
        return workItemType.getCode();
    }
}
