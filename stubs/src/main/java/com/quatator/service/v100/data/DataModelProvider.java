// Stand-in for the host platform's com.quatator.service.v100.data.DataModelProvider: the policy system's code lists, producer
// codes and underwriting companies, answered from the reference data.
package com.quatator.service.v100.data;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;

/** Lists of the policy system's data model. */
public class DataModelProvider {

    /** The external list named by source and target ({@code <externalOptions source target>}). */
    public Response getExternalOptionList(String source, String target) throws ServiceException {
        return ReferenceData.reply("options", ReferenceData.find("externalOptions", null, "source", source, "target", target));
    }

    /** The producer codes ({@code <producerCodes>}); the flag (active only) is matched against {@code active}. */
    public Response getProducerCodes(boolean activeOnly) throws ServiceException {
        return ReferenceData.reply("options", ReferenceData.find("producerCodes", null, "active", String.valueOf(activeOnly)));
    }

    /** The underwriting companies ({@code <uwCompanies>}). */
    public Response getUWCompanies(boolean activeOnly) throws ServiceException {
        return ReferenceData.reply("options", ReferenceData.find("uwCompanies", null, "active", String.valueOf(activeOnly)));
    }
}
