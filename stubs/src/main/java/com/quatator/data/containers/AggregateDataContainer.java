// Stand-in for the host platform's com.quatator.data.containers.AggregateDataContainer: one page section's data (one roster entry).
package com.quatator.data.containers;

import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.data.corrections.CorrectiveActionAudit;
import com.quatator.data.corrections.IDataValueCorrector;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.domXML.APDataCollection;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.webshared.HTMLDataContainer;

/** The data of a section of a page: the work item's data at the section's repeat indexes. */
public class AggregateDataContainer extends DataContainer {

    private final Page page;
    private final DataManager dataManager;
    private final APDataCollection data;
    private final int[] sourceIdArray;
    private final HTMLDataContainer htmlDataContainer = new HTMLDataContainer();

    public AggregateDataContainer(Page page, DataManager dataManager, APDataCollection data, int[] sourceIdArray) {
        this.page = page;
        this.dataManager = dataManager;
        this.data = data;
        this.sourceIdArray = sourceIdArray;
    }

    public Page getPage() {
        return page;
    }

    public int[] getSourceIdArray() {
        return sourceIdArray;
    }

    public HTMLDataContainer getHTMLDataContainer() {
        return htmlDataContainer;
    }

    /** Snapshots the index manager (and, when asked, points it at this section); returns the restore point. */
    public IndexManager setIndexManagerState(boolean forThisContainer) {
        IndexManager indexManager = dataManager.getIndexManager();
        IndexManager restorePoint = (IndexManager) indexManager.clone();
        if (forThisContainer && page != null && page.getDataSource() != null) {
            indexManager.setCurrentIdArray(page.getDataSource(), sourceIdArray);
        }
        return restorePoint;
    }

    public void restoreIndexManagerState(IndexManager restorePoint) {
        dataManager.getIndexManager().reset(restorePoint);
    }

    /**
     * Sets a field to a corrected value and records it in the report. The field id is the data path
     * (the stand-in has no page field map); the audit's flag is 1 when the value changed.
     */
    public CorrectiveActionAudit setFieldValue(String uniqueFieldId, String value, TransactionCorrectionReport report,
            CorrectionElement correctionElement, IDataValueCorrector corrector, ValidationResult validationResult,
            boolean validateOnly) {
        String oldValue = null;
        boolean applied = false;
        try {
            oldValue = data.getFieldValue(uniqueFieldId, sourceIdArray, "");
            if (!validateOnly && value != null && !value.equals(oldValue)) {
                data.setFieldValue(uniqueFieldId, sourceIdArray, value);
                applied = true;
            }
        } catch (Exception e) {
            applied = false;
        }
        CorrectiveActionAudit audit = new CorrectiveActionAudit(uniqueFieldId, oldValue, value, applied ? 1 : 0);
        if (report != null) {
            report.add(audit);
        }
        return audit;
    }
}
