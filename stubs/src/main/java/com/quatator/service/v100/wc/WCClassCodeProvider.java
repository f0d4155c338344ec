// Stand-in for the host platform's com.quatator.service.v100.wc.WCClassCodeProvider: workers' comp class codes of a state,
// answered from the reference data.
package com.quatator.service.v100.wc;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.v100.data.ReferenceData;

import java.util.Calendar;

/** WC class codes ({@code <classCodes lob="WORK" state type from to>}); type is "USLH" or absent. */
public class WCClassCodeProvider {

    /** The user's credentials are not needed by the stand-in. */
    public WCClassCodeProvider(User user) {
    }

    /** The fourth argument (an industry filter) and the two flags are not used by the stand-in. */
    public Response getClassCodes(String stateProvCd, Calendar effectiveDate, String classCodeType, String industry,
            boolean includeInactive, boolean includeExcluded) throws ServiceException {
        return ReferenceData.reply("options", ReferenceData.find("classCodes", effectiveDate, "lob", "WORK", "state", stateProvCd,
                "type", classCodeType));
    }
}
