// Stand-in for the host platform's com.quatator.preconditions.PreConditions: the state a transaction's rules and lists read
// (the work item's data, named field values, the user, the control data).
package com.quatator.preconditions;

import com.quatator.data.IndexManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.webshared.ControlData;

import java.util.HashMap;
import java.util.Map;

/**
 * Field values come from named fields (page field ids such as {@code USLH}) set on it, or else from the
 * work item's data by dotted path.
 */
public class PreConditions implements Cloneable {

    private APDataCollection dataCollection;
    private ControlData controlData = new ControlData();
    private ISecurityProfile securityProfile;
    private IndexManager indexManager = new IndexManager();
    private Map<String, String> fields = new HashMap<>();

    public PreConditions(APDataCollection dataCollection) {
        this.dataCollection = dataCollection;
    }

    /** A named field's value, else the value at a data path; {@code defaultValue} when empty or unknown. */
    public Object getFieldValue(String pathOrFieldName, Object defaultValue) {
        String value = fields.get(pathOrFieldName);
        if (value == null && dataCollection != null) {
            try {
                value = dataCollection.getFieldValue(pathOrFieldName, null);
            } catch (Exception e) {
                value = null;
            }
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** Sets a named field's value (as a page would post it). */
    public void setFieldValue(String fieldName, String value) {
        fields.put(fieldName, value);
    }

    public APDataCollection getDataCollection() {
        return dataCollection;
    }

    /** Attaches another data collection (the input of an upload). */
    public void attach(APDataCollection input, boolean replace) {
        if (replace || dataCollection == null) {
            dataCollection = input;
        }
    }

    /** Takes the given data as the persisted state. */
    public void updatePersistableState(APDataCollection data) {
        dataCollection = data;
    }

    /** The platform's upload-writer mode; the stand-in behaves the same either way. */
    public void setInUploadWriterMode(boolean inUploadWriterMode) {
    }

    public void setControlData(ControlData controlData) {
        this.controlData = controlData;
    }

    public ISecurityProfile getSecurityProfile() {
        return securityProfile;
    }

    public void setSecurityProfile(ISecurityProfile securityProfile) {
        this.securityProfile = securityProfile;
    }

    /** The work item id from the control data. */
    public Object getWorkItemId() {
        return controlData.get("WORKITEMID");
    }

    public IndexManager getIndexManager() {
        return indexManager;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        PreConditions copy = (PreConditions) super.clone();
        copy.fields = new HashMap<>(fields);
        copy.indexManager = (IndexManager) indexManager.clone();
        return copy;
    }
}
