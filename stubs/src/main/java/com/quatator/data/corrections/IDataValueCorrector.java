// Stand-in for the host platform's com.quatator.data.corrections.IDataValueCorrector: the hook a trandef correction names.
package com.quatator.data.corrections;

import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.trandef.validation.ValidationResult;

/** Corrects one field value; true when a correction was applied. */
public interface IDataValueCorrector {

    boolean correctDataValue(String uniqueFieldId, String acordDataId, String currentFieldValue,
            AggregateDataContainer sourceDataContainer, CorrectionElement correctionElement,
            ValidationResult relatedValidationResult, TransactionDataContainer sourceTransactionDataContainer,
            TransactionDataContainer prototypeTransactionDataContainer, TransactionCorrectionReport report);
}
