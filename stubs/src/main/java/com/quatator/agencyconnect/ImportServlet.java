// Stand-in for the host platform's AgencyConnect import endpoint: a posted ACORD upload request goes through the import
// processor named by the setting upload.import_processor_class, and the reply is written back as XML.
package com.quatator.agencyconnect;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImportServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            ImportBaseProcessor processor = (ImportBaseProcessor) GenericFactory.create("upload.import_processor_class", null);
            AgencyConnectConversionStepData reply = processor.process(request.getInputStream(), request, response);
            response.setContentType("text/xml;charset=UTF-8");
            response.getWriter().println(reply.getOutputStream());
        } catch (APException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
