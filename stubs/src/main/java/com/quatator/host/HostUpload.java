// Stand-in for the host platform's upload pipeline callers (no platform class of this name): runs the HostExample
// sub-commands convert (one IUploadDataConverter on an upload's data) and import (an upload request through an
// ImportBaseProcessor) and prints what came back.
package com.quatator.host;

import com.quatator.agencyconnect.ImportBaseProcessor;
import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.shared.APHMTLMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.database.DatabaseAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.domXML.changemanagement.ModInfo;
import com.quatator.upload.IUploadDataConverter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

final class HostUpload {

    private HostUpload() {
    }

    /**
     * {@code convert <converter class | factory class> <request.xml>}: the data collection is the request's
     * message; a factory's static {@code build(APDataCollection)} picks the converter. Prints the converter,
     * the changes, the status messages and the data.
     */
    static void convert(Object plugin, String[] args) throws Exception {
        AgencyConnectConversionStepData stepData;
        try (InputStream in = new FileInputStream(args[0])) {
            stepData = new AgencyConnectConversionStepData(in);
        }
        Element message = stepData.getImportMessage();
        APDataCollection data = new APDataCollection(message.getName(), new Document(message));
        Document before = data.getDocument(0).clone();
        IUploadDataConverter converter = plugin instanceof IUploadDataConverter ? (IUploadDataConverter) plugin
                : (IUploadDataConverter) plugin.getClass().getMethod("build", APDataCollection.class).invoke(null, data);
        System.out.println("Converter: " + converter.getClass().getName());
        converter.alterImportData(data, stepData);
        for (ModInfo change : new MergeManager(before, data.getDocument(0)).selectModInfos()) {
            System.out.println("Change: " + change + (change.getPreviousValue() == null ? "" : " (was " + change.getPreviousValue() + ")"));
        }
        for (AgencyConnectStatusMessage status : stepData.getStatusMessageCollections().getMsgCollection()) {
            System.out.println("Message: " + status.getText());
        }
        System.out.println(data.getXMLDocument());
    }

    /**
     * {@code import <processor class> <request.xml>}: prints the reply, the validation report, the portal
     * link, the HTML content and the comments stored for the new work item.
     */
    static void importRequest(ImportBaseProcessor processor, String[] args) throws Exception {
        AgencyConnectConversionStepData reply;
        try (InputStream in = new FileInputStream(args[0])) {
            reply = processor.process(in, null, null);
        }
        Document output = new SAXBuilder().build(new StringReader(reply.getOutputStream()));
        System.out.println("Reply:\n" + new XMLOutputter(Format.getPrettyFormat()).outputString(output));
        System.out.println("Validation report: " + reply.getCustomData());
        System.out.println("Portal link: " + reply.getWebAppLoginUrl());
        System.out.println("HTML content: " + reply.getHtmlContentList());
        for (APHMTLMessage content : reply.getHtmlContentList()) {
            if (content.toString().startsWith("WORKITEM_ID=")) {
                printComments(Integer.parseInt(content.toString().substring(12)));
            }
        }
    }

    private static void printComments(int workItemId) throws Exception {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                        "SELECT section_id, entered_by, entered_by_name, comment_text FROM ${db_table_prefix}workitem_comment"
                                + " WHERE work_item_id=? ORDER BY comment_id"))) {
            statement.setInt(1, workItemId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    System.out.println("Comment on work item " + workItemId + " [" + rs.getString(1) + "] by " + rs.getString(2)
                            + " (" + rs.getString(3) + "): " + rs.getString(4));
                }
            }
        }
    }
}
