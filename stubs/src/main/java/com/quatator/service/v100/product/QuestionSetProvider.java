// Stand-in for the host platform's com.quatator.service.v100.product.QuestionSetProvider: the questions of a product's page in a
// state, answered from the reference data.
package com.quatator.service.v100.product;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.v100.data.ReferenceData;

import java.util.Calendar;

/** Question sets ({@code <questionSets product type state from to>} holding {@code pageElement}s). */
public class QuestionSetProvider {

    /** The user's credentials are not needed by the stand-in. */
    public QuestionSetProvider(User user) {
    }

    public Response getQuestionSet(ProductCode productCode, QuestionSetType type, String state, Calendar effectiveDate)
            throws ServiceException {
        return ReferenceData.reply("questionSet", ReferenceData.find("questionSets", effectiveDate, "product", productCode.name(),
                "type", type.name(), "state", state));
    }
}
