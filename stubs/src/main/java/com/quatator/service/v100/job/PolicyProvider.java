// Stand-in for the host platform's com.quatator.service.v100.job.PolicyProvider: reads and changes submissions in the policy system.
package com.quatator.service.v100.job;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.v100.product.ProductCode;

import java.util.Calendar;

/**
 * Gives a submission's stored policy image and changes its status in the policy system stand-in.
 */
public class PolicyProvider {

    /** Calls are made for the user (the stand-in does not check it). */
    public PolicyProvider(User user) {
    }

    /** @return the policy image stored for the submission number (a W3C document) */
    public Response getPolicy(String submissionNumber, ProductCode productCode, Calendar effectiveDate) throws ServiceException {
        return new Response(PolicySystem.image(submissionNumber));
    }

    /** Sets the submission's status as of the given time. */
    public void changeStatus(String submissionNumber, String status, Calendar effectiveDate) throws ServiceException {
        PolicySystem.changeStatus(submissionNumber, status, effectiveDate);
    }
}
