// Stand-in for the host platform's com.quatator.data.DataManager: a page request's access to the work item's data,
// its control data, rule state (PreConditions) and user.
package com.quatator.data;

import com.quatator.data.apdata.CollectionProcessor;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;

/** The data comes from its collection processor, else from the thread's PreConditions. */
public class DataManager {

    private final ControlData controlData;
    private final CollectionProcessor collectionProcessor = new CollectionProcessor();
    private HTMLDataContainer htmlDataContainer;
    private final IndexManager ownIndexManager = new IndexManager();

    /** The request, response and session arguments of the platform are not used by the stand-in. */
    public DataManager(Object request, ControlData controlData, Object response, Object session) {
        this.controlData = controlData != null ? controlData : new ControlData();
    }

    public ControlData getControlData() {
        return controlData;
    }

    public PreConditions getPreConditions() {
        return PreConditionsStore.getPreConditions();
    }

    public ISecurityProfile getSecurityProfile() {
        PreConditions pc = getPreConditions();
        return pc != null ? pc.getSecurityProfile() : null;
    }

    /** The data collection being worked on. */
    public APDataCollection getAPDataCollection() throws APException {
        APDataCollection data = collectionProcessor.getAPDataCollection();
        if (data == null && getPreConditions() != null) {
            data = getPreConditions().getDataCollection();
        }
        if (data == null) {
            throw new APException("No data collection for " + controlData.get("DEFAULT_DATA_COLLECTION"));
        }
        return data;
    }

    public CollectionProcessor getDataCollectionProcessor() {
        return collectionProcessor;
    }

    public IndexManager getIndexManager() {
        PreConditions pc = getPreConditions();
        return pc != null ? pc.getIndexManager() : ownIndexManager;
    }

    public void setHTMLDataContainer(HTMLDataContainer htmlDataContainer) {
        this.htmlDataContainer = htmlDataContainer;
    }

    /**
     * The platform writes the posted fields into the data. The stand-in's field ids are data paths: each is
     * written at the current id array of the longest roster path (IndexManager) that leads it (accounts' replay).
     */
    public void executeDataStagingForModification(int dataAccessType) {
        APDataCollection data = collectionProcessor.getAPDataCollection();
        if (data != null && htmlDataContainer != null) {
            for (java.util.Map.Entry<String, String[]> field : htmlDataContainer.getCopyOfFields().entrySet()) {
                int[] idArray = null;
                for (String path = field.getKey(); idArray == null && path.lastIndexOf('.') > 0; ) {
                    path = path.substring(0, path.lastIndexOf('.'));
                    idArray = getIndexManager().getCurrentIdArray(path);
                }
                data.setFieldValue(field.getKey(), idArray, field.getValue()[0]);
            }
        }
    }

    /** The page being worked on (the platform's page state; nothing reads it back here). */
    public void setPage(Page page) {
    }

    /** Marks roster entries saved or not saved (the platform's page state; a plain no-op here). */
    public void setSavedAttribute(APDataCollection data, String rosterDataSource, int[] idArray, boolean saved) {
    }
}
