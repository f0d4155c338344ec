package com.quatator.intkit.analytics.report.servlets;

import com.quatator.base64.Base64;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.intkit.core.locale.IIntegrationLocaleConstants;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.service.ServiceException;
import com.quatator.service.xml.DOMUtils;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.shared.APException;
import com.quatator.webshared.APSession;
import com.quatator.webshared.InvalidSessionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.jdom2.Element;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Streams the PDF report stored in the latest ria_analytics row for the WORKITEMID request
 * parameter.
 */
public class AnalyticsReportServlet extends APBaseServlet {

	/** Serialization id. */
	private static final long serialVersionUID = 93021930219309128L;
			
	/**
	 * Streams the latest analytics PDF report for the requested work item.
	 *
	 * @param request The HTTP servlet request object.
	 * @param response The HTTP response object.
	 * @throws ServletException Servlet processing failed.
	 * @throws IOException Error parsing XML or whatever.
	 */
	public void doGet ( final HttpServletRequest request, final HttpServletResponse response ) throws ServletException, IOException {

		//check to see if the session is valid
		try {
			// An invalid session goes to the error page with the login URL before any database
			// access.
			APSession.getExistingSession(request);
		}catch (InvalidSessionException e){
			displayApplicationErrorPage(request, response, e, LOGIN_URL );
			return;
		}	
		
		// A missing or non-numeric value makes Integer.parseInt throw NumberFormatException, which
		// doGet turns into the error page.
		String workItemId = request.getParameter("WORKITEMID");
		try {
			getReport(response, workItemId);
			
		} catch (com.quatator.security.exception.SecurityException | NumberFormatException se) {
			displayApplicationErrorPage( request, response, se, LOGIN_URL );
			return;
		}
	}
	
	// outputData is binary data
		/**
		 * writeResponse: Write binary data to the output stream
		 * 
		 * @param response HttpServletResponse object associated with the servlet
		 * @param outputData The data to write out
		 * @param bSuccess true to send the data as PDF, false to send it as HTML
		 * @throws IOException Error reading or writing file
		 */
		private void writeResponse(final HttpServletResponse response, final byte[] outputData, boolean bSuccess)
				throws IOException {

			// Get the output stream and write the buffer to the output.
			final String PDF_CONTENT = "application/pdf";
			final String HTML_CONTENT = "text/html";
			// PDF when report bytes are sent, HTML when the fallback message is sent.
			String contentType = PDF_CONTENT;
			if( !bSuccess)
			{
				contentType=HTML_CONTENT;
			}
			
			try {
				final ServletOutputStream outputStream = response.getOutputStream();

				// Send the contents of the new buffer to the response.
				response.setContentType(contentType);
	
				outputStream.write(outputData);
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
				// Any write failure, including a runtime one, reaches the caller as IOException.
				throw new IOException(e);
			}
		}	
		
		private void getReport(HttpServletResponse response, String workItemId) throws ServletException, IOException, com.quatator.security.exception.SecurityException {
			// The name is reported as doGet so that logs point to the servlet entry point.
			String methodName = "doGet";
			// Same ordering as AnalyticsProcessor. Only the first row is read, so a latest row
			// without report data hides reports stored in older rows.
			String query = "select * from ria_analytics where work_item_id = ? order by ria_analytics_id desc";  
			PreparedStatement pStmt = null;
			DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
			ResultSet rs = null;

			try{
				// open the connection
				dra.getConnection(true);

	 			// establish the statement
	 			pStmt = dra.getPreparedStatement(query);
	 			
	 			pStmt.setInt(1, Integer.parseInt(workItemId));

				//Get only one report response record based on workItemId
				rs = dra.executeQuery(pStmt);
				
				// A work item without a record gets the same message as one without report data
				String valenReportData = rs.next() ? rs.getString("vendor_report_data") : null;
				// A missing row, a null column and an empty string all get the localized message.
				// The message falls back to the given English text if the key is absent.
				if(valenReportData == null || valenReportData.isEmpty())
				{	
					 String noContentMessage = ResourceBundleManager.get().getString(IIntegrationLocaleConstants.INTKIT_MESSAGES_BUNDLE, "message.Analytics.NoPDFContent", "No pdf content available.");
					 writeResponse( response, noContentMessage.getBytes("UTF-8"), false );
				}
				else
				{	
					DocumentBuilder builder = DOMUtils.newBuilder();
					// The stored text must be XML whose root has a report child. Parse failures
					// surface as SAXException.
					Document doc = builder.parse(new ByteArrayInputStream(valenReportData.getBytes("UTF-8")));
					Element rootElement = XMLConverter.asJDOMDocument(doc).getRootElement();
					Element report = rootElement.getChild("report");

					String base64Data = report.getText();
					// The decoded bytes are sent as application/pdf.
					byte[] valueDecoded = Base64.decode(base64Data);
					writeResponse( response, valueDecoded, true );
				}
			} catch (APException apEx) {
				ExceptionLogger.log(apEx, this.getClass(), methodName);
				throw new ServletException( apEx );
			} catch (SQLException sqlEx) {
				ExceptionLogger.log(sqlEx, this.getClass(), methodName);
				throw new ServletException( sqlEx );
			} catch (SAXException saxe) {
				ExceptionLogger.log(saxe, this.getClass(), methodName);
				throw new ServletException( saxe );
			} catch (ServiceException se) {
				ExceptionLogger.log(se, this.getClass(), methodName);
				throw new ServletException( se );
			}finally {
				// Runs on every path, including the early error paths.
				dra.closeDatabaseResources(this);
			}
		}

}
