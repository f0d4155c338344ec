// Stand-in for the host platform's com.quatator.service.v100.product.CoveragesProvider: the coverage terms (limits, deductibles)
// of a coverage in a state, answered from the reference data.
package com.quatator.service.v100.product;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.data.ReferenceData;

import java.util.Calendar;

/** Coverage term lists ({@code <coverages product line state covCode from to>} holding {@code optionList}s). */
public class CoveragesProvider {

    /** The last two arguments (sub-coverage filters) are not used by the stand-in. */
    public Response getCoverageList(ProductCode productCode, PolicyLine policyLine, String state, Calendar effectiveDate,
            String coverageCode, String subCoverage, String subTerm) throws ServiceException {
        return ReferenceData.reply("coverage", ReferenceData.find("coverages", effectiveDate, "product", productCode.name(),
                "line", policyLine.name(), "state", state, "covCode", coverageCode));
    }
}
