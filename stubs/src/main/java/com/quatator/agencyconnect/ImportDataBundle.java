// Stand-in for the host platform's com.quatator.agencyconnect.ImportDataBundle: the data of one import as it goes through the platform.
package com.quatator.agencyconnect;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.upload.UploadDataManager;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;

/**
 * One import: its data collection, the work item id it was stored under, its upload data manager and
 * named properties.
 */
public class ImportDataBundle {

    /** View type of the import map: the data in the form the request sent it. */
    private static final int IMPORT_MAP_VIEW = 4;

    /** View type of the domain: the data as the import left it. */
    private static final int DOMAIN_VIEW = 6;

    private final APDataCollection data;

    private final Document received;

    private APDataCollection importData;

    private int id = -1;

    private UploadDataManager uploadDataManager;

    private final Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * @param data the data collection the import works on
     * @param received the request's message as received
     */
    public ImportDataBundle(APDataCollection data, Document received) {
        this.data = data;
        this.received = received;
    }

    /**
     * @return the import's data collection seen with its import views: a cleared view 4 is the request's
     * message again, a cleared view 6 the data as it is now; merging view 6 into view 4 lists the changes
     * the import made to the request's data and leaves view 4 holding the data
     */
    public APDataCollection getApData() {
        if (importData == null) {
            importData = new ImportViews(data, received);
        }
        return importData;
    }

    /** @return the id of the work item the import was stored as, -1 before */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UploadDataManager getUploadDataManager() {
        return uploadDataManager;
    }

    public void setUploadDataManager(UploadDataManager uploadDataManager) {
        this.uploadDataManager = uploadDataManager;
    }

    public void setPropertyValue(String name, Object value) {
        properties.put(name, value);
    }

    public Object getPropertyValue(String name) {
        return properties.get(name);
    }

    /** The import's data (the same document) with the import map and domain views. */
    private static final class ImportViews extends APDataCollection {

        private final Document received;

        ImportViews(APDataCollection data, Document received) {
            super(data.getName(), data.getDocument(0));
            this.received = received;
        }

        @Override
        public Document getDocument(int type) {
            Document document = super.getDocument(type);
            if (document == null && (type == IMPORT_MAP_VIEW || type == DOMAIN_VIEW)) {
                document = type == IMPORT_MAP_VIEW ? received.clone() : super.getDocument(0).clone();
                setDocument(document, type, false);
            }
            return document;
        }

        /** Merges view fromType into view toType: the changes are those that bring toType's data to fromType's. */
        @Override
        public MergeManager createMergeManager(int fromType, int toType) {
            MergeManager mergeManager = new MergeManager(getDocument(toType), getDocument(fromType));
            setDocument(getDocument(fromType).clone(), toType, false);
            return mergeManager;
        }
    }
}
