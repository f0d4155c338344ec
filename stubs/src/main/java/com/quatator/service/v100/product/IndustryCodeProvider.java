// Stand-in for the host platform's com.quatator.service.v100.product.IndustryCodeProvider: industry codes, answered from the reference data.
package com.quatator.service.v100.product;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.data.ReferenceData;

/** Industry codes of a code system ({@code <industryCodes domain>}). */
public class IndustryCodeProvider {

    public Response getIndustyCode(IndustryCodeType type) throws ServiceException {
        return ReferenceData.reply("options", ReferenceData.find("industryCodes", null, "domain", type.name()));
    }
}
