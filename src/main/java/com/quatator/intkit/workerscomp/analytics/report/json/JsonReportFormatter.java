package com.quatator.intkit.workerscomp.analytics.report.json;

import com.quatator.intkit.workerscomp.analytics.report.IReportFormatter;
import com.quatator.intkit.workerscomp.analytics.report.data.PAReport;
import com.quatator.intkit.workerscomp.analytics.report.xml.XmlReportFormatter;

import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.json.JSONException;
import org.json.XML;

public class JsonReportFormatter implements IReportFormatter {
	
	/**
	 * Holds the last JSON produced by format and starts empty; getReport returns it as is.
	 */
	String jsonString = "";

	
	/**
	 * Format the PAReport report data into JSON.
	 * This is done by converting the XML report to JSON.
	 * 
	 * @param reportData - The report data to be formated in JSON
	 * */
	@Override
	public void format(PAReport reportData) {
		
		// The JSON is built by rendering the XML report first, so both formats share one
		// structure.
		XmlReportFormatter xmlFormatter = new XmlReportFormatter();
		xmlFormatter.format(reportData);
		
		Document doc = (Document) xmlFormatter.getReport();
		
		try {
	        XMLOutputter  outputter = new XMLOutputter (Format.getPrettyFormat());
	        String xmlString = outputter.outputString(doc);  
	        // If conversion throws a JSONException, jsonString keeps whatever value it held before
	        // this call.
	        jsonString = XML.toJSONObject(xmlString).toString();
		}catch (JSONException je){
			//FIXME: handle
		}
		
	}	

	
	/**
	 * Return the report in json format 
	 * 
	 * */
	@Override
	public Object getReport() {		
		return jsonString;
				
	}
	

}
