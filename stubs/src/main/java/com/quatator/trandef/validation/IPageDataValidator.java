// Stand-in for the host platform's com.quatator.trandef.validation.IPageDataValidator: a page validator that adds findings to the report.
package com.quatator.trandef.validation;

import com.quatator.data.DataManager;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.domXML.APDataCollection;

/** Checks one page's data. */
public interface IPageDataValidator {

    void verify(PageDataContainer pageContainer, APDataCollection dataCollection, DataManager dataManager,
            TransactionValidationReport report);
}
