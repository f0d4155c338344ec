// Stand-in for the host platform's com.quatator.service.v100.gl.GLClassCodeProvider: general liability class codes, answered
// from the reference data.
package com.quatator.service.v100.gl;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.v100.data.ReferenceData;

import java.util.Calendar;

/** GL class codes of a coverage, on a date ({@code <classCodes lob="CGL" coverage from to>}). */
public class GLClassCodeProvider {

    /** The user's credentials are not needed by the stand-in. */
    public GLClassCodeProvider(User user) {
    }

    public Response getClassCodes(Calendar effectiveDate, String coverageCd) throws ServiceException {
        return ReferenceData.reply("options", ReferenceData.find("classCodes", effectiveDate, "lob", "CGL", "coverage", coverageCd));
    }
}
