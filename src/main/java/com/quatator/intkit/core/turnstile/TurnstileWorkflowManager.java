package com.quatator.intkit.core.turnstile;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.impl.Account;
import com.quatator.account.impl.AccountManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.connect.conversion.shared.URLHandler;
import com.quatator.connect.security.AuthenticationException;
import com.quatator.connect.security.UserCredentials;
import com.quatator.data.DataManager;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.transform.TransformerResourceProvider;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.fileattachment.Attachment;
import com.quatator.fileattachment.IAttachment;
import com.quatator.id.Id;
import com.quatator.intkit.core.locale.IIntegrationLocaleConstants;
import com.quatator.intkit.core.turnstile.exceptions.LobNotFoundException;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.jsp.JSPHelper;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.menu.MenuController;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.turnstile.TurnstileUploadProvider;
import com.quatator.service.v100.turnstile.TurnstileWorkItemCreationProvider;
import com.quatator.service.xml.XPath;
import com.quatator.service.xslt.XSLTProcessor;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.upload.UploadDataManager;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItem;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemCreator;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.xml.XMLOutputterFactory;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPFault;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.DOMBuilder;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stores and tracks form uploads sent to the turnstile service, keyed by a request GUID, and turns
 * the staged response XML into work items. Every request row lives in turnstile_upload_queue and
 * its files in turnstile_files, joined by queue_guid = guid.
 */
public class TurnstileWorkflowManager extends BaseDBProvider {

    private static final String EXECUTE_QUERY = ".executeQuery";

    private static final String GET_TURNSTILE_RESPONSE = "getTurnstileRespone";
    
    /**
     * One-byte placeholder written to file_image on insert, so the row exists before updateLOB
     * streams the real content into it.
     */
    private static final byte[] INITIAL_BYTESTREAM=new byte[1];
    
    /**
     * Placeholder response XML stored when a request is queued; stageXML later replaces it with
     * the real document.
     */
    private static final String INITIAL_XMLSTREAM="<ACORD/>";
    
    /**
     * Prefix of every failure message in the work item records; detail text is appended to it
     * directly, with no separator.
     */
    private static String UPLOAD_WRITER_ERROR = "Unable to create work item in Agency Portal -";

    private static String UPLOAD_WRITER_SUCCESS = "Work item created sucessfully";

    /**
     * Selects the MiscParty entries whose role is AccountHolder; createAccount counts these and
     * trims them to one.
     */
    private static final String ACCOUNT_HOLDER_PATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder']";
   
    /**
     * Name type of the AccountHolder party; createAccount copies it into BroadLOBCd and uses it to
     * choose which holder to keep.
     */
    private static final String ACCOUNT_TYPE_PATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo.NameTypeCd";

    /**
     * SQL statement to insert a record into turnstile_upload_queue
     */
    private static final String INSERT_QUEUE_RQ_STMT = databaseAgent.normalizeSQLStatement("insert into "
            + "${db_table_prefix}turnstile_upload_queue "
            + "(guid,"
            + "status,"
            + "responsexml, "
            + "user_group_id, "
            + "creator_id, "
            + "owner_id, "
            + "owner_group_id, "
            + "last_update_by,"
            + "last_update_time) "

            + "values"
            + "("
            + "?, ?, ?, ?, "
            + "?, ?, ?, "
            + "?, "
            + "${db_current_time_function}" 
            + ")"); 

    /**
     * SQL statement to update status from turnstile_upload_queue
     */
    private static final String UPDATE_QUEUE_STATUS_STMT = databaseAgent.normalizeSQLStatement("update "
            + "${db_table_prefix}turnstile_upload_queue "
            + " set "
            + "status = ?, "
            + "message = ?,"
            + " last_update_time = ${db_current_time_function} "
            + "where guid=? ");           

    
    /**
     * SQL statement to update status message from turnstile_upload_queue
     */
    private static final String UPDATE_STATUS_MESSAGE_STMT = databaseAgent.normalizeSQLStatement("update "
            + "${db_table_prefix}turnstile_upload_queue "
            + " set "
            + "status = ?, "
            + "message = ?,"
            + " last_update_time = ${db_current_time_function} "
            + "where guid=? ");           

   
    
    
    /**
     * SQL statement to get response XML document from turnstile_upload_queue using the request GUID
     */
    private static final String SELECT_TURNSTILE_RESPONSE_STMT = databaseAgent.normalizeSQLStatement("select "
            + "responsexml "
            + "from ${db_table_prefix}turnstile_upload_queue "
            + " where guid=? "
            + " and owner_group_id in ({USER_GROUP_IDS})");          

    /**
     * SQL statement to get a list of requests that haven't yet been processed by the turnstile server and a list of staged responses
     * These are the statuses "Queued" (process has not been submitted to Turnstile yet) and "Processed" (Response XML has been received from Turnstile and staged in the database)
     */
    private static final String SELECT_QUEUED_AND_PROCESSED_STMT = databaseAgent.normalizeSQLStatement("select "
            + "guid, "
            + "file_name, "
            + "content_type, "  //get content_type to decipher when to display details
            + "turnstile_files.file_size, "
            + "last_update_time, "
            + "status, "
            + "owner_id, "
            + "  message "
            + "from ${db_table_prefix}turnstile_files turnstile_files, ${db_table_prefix}turnstile_upload_queue turnstile_upload_queue "
            + "where turnstile_files.queue_guid = turnstile_upload_queue.guid "
            + "and owner_group_id in ({USER_GROUP_IDS}) "
            + "and status in (?, ?, ?) "
            + "order by last_update_time desc");   

    /**
     * SQL statement to get a list of requests that haven't yet been processed by the turnstile server and a list of staged responses
     * These are the statuses "Queued" (process has not been submitted to Turnstile yet) and "Processed" (Response XML has been received from Turnstile and staged in the database)
     */
    private static final String SELECT_COUNT_QUEUED_AND_PROCESSED_STMT = databaseAgent.normalizeSQLStatement("select "
            + "count(*) "
            + "from ${db_table_prefix}turnstile_upload_queue "
            + "where owner_group_id in ({USER_GROUP_IDS}) "
            + "and status in (?, ?, ?) ");  

    /**
     * SQL statement to store uploaded forms in the database for later processing
     */
    private static final String INSERT_FILEATTACHMENT_STMT = databaseAgent.normalizeSQLStatement("INSERT INTO "
            + "${db_table_prefix}turnstile_files (file_id, file_name, content_type, file_image,file_size, queue_guid) "
            + "VALUES(" + " ?," + " ?," + " ?," + " ?," + " ?," + " ?)");
  
    /**
     * Deletes the files of the given request and also every file older than the cutoff bound to
     * the second parameter.
     */
    private static final String DELETE_FILES_STMT = databaseAgent.normalizeSQLStatement("delete from "
            + "${db_table_prefix}turnstile_files where queue_guid = ? or creation_time < ?"); 
    
    private static final String DELETE_OLDFILES_STMT = databaseAgent.normalizeSQLStatement("delete from "
            + "${db_table_prefix}turnstile_files where creation_time < ? ");

    /**
     * Statuses that denote how far the request has make it through the turnstile processing workflow
     */
    public enum TurnstileRequestStatus {
        INITIAL(1),
        QUEUED(2),
        PROCESSED(3),
        ERROR(4),
        COMPLETE(5), DELETED(6);
        private final int status;

        private TurnstileRequestStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return this.status;
        }
        
        
         /**
         * This method localizes the status done saved in the database so it can be displayed to the user
         * @return The localized status description
         */
        public String getLocalizedStatusDesc(){
            IResourceBundle rb = ResourceBundleManager.get().getBundle( IIntegrationLocaleConstants.INTKIT_MESSAGES_BUNDLE );
            return rb.getString("message.Turnstile.status." + this.toString());
        }
        
        

    }

    /**
     * Inserts the queue row with status QUEUED and placeholder response XML, then the file rows,
     * all on one non-autocommit connection. Either everything is committed or, on SQLException,
     * everything is rolled back. The returned key is built from the guid before any database work
     * happens.
     */
    public DatabaseKey queueRequest(final ISecurityProfile securityProfile, List<IAttachment> fileItems, String guid) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(TurnstileWorkflowManager.class.getName() + ".queueRequest");
        PreparedStatement pstmt = null;
        DatabaseKey key = new DatabaseKey(new Id(guid), "guid");       
        try {
            Connection dbConnection = dbResourceAgent.getConnection(false);
            IPrincipal principal = securityProfile.getSubject().getPrincipal();    
            
            IUserGroup userGrp = securityProfile.getUserGroups().getPrimaryUserGroup(principal);    

            pstmt = dbResourceAgent.getPreparedStatement(INSERT_QUEUE_RQ_STMT);


            
            pstmt.setString(1, guid);
            pstmt.setInt(2, TurnstileRequestStatus.QUEUED.getStatus());
            pstmt.setString(3, INITIAL_XMLSTREAM);
            // Parameters 4 and 7 both take the primary user group. Parameters 5, 6 and 8 all take
            // the subject id, so the uploader is the creator, the owner and the last updater.
            pstmt.setInt(4, userGrp.getId().intValue());   
            pstmt.setInt(5, securityProfile.getSubject().getId().intValue());
            pstmt.setInt(6, securityProfile.getSubject().getId().intValue());
            pstmt.setInt(7, userGrp.getId().intValue());
            pstmt.setInt(8, securityProfile.getSubject().getId().intValue());
            
            pstmt.executeUpdate();          

            // The file rows use the same connection and are committed together with the queue row
            // below. insertFileAttachment closes its statements but not the connection.
            insertFileAttachment(dbConnection, fileItems, guid);
            

            dbResourceAgent.commit(this);  
        }
        catch (SQLException ex) {
            dbResourceAgent.rollback(this);
            throw new APException(ex);
        }
        finally
        {
            dbResourceAgent.closeDatabaseResources(this);
            perfObject.stop();
        }

        return key;
    }

    /**
     *
     * @param guid Id of a turnstile request
     * @param status Status to set the turnstile request to
     * @param message Message associated with the status of the turnstile request
     * @throws APException
     */
    public void updateStatus(String guid, TurnstileRequestStatus status, String message) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(TurnstileWorkflowManager.class.getName() + ".updateStatus");
        PreparedStatement pstmt = null;

        // Caps the message at 256 characters, including the ellipsis added by abbreviate, before
        // the platform line separators are removed. A null message stays null and is stored as
        // null.
        String preparedMessage = StringUtils.abbreviate(message, 256);
        if (preparedMessage != null) {
            preparedMessage = preparedMessage.replaceAll(System.lineSeparator(), "");
        }

        try {
            DatabaseKey key = new DatabaseKey(new Id(guid), "guid");
            
            dbResourceAgent.getConnection(true);

            pstmt = dbResourceAgent.getPreparedStatement(UPDATE_QUEUE_STATUS_STMT);
            pstmt.setInt(1, status.getStatus());
            pstmt.setString(2, preparedMessage);
            pstmt.setString(3, key.getKeyValue().toString());
            pstmt.executeUpdate();
        } catch (SQLException ex) {
            throw new APException(ex);
        } finally {
            dbResourceAgent.closeDatabaseResources(this);
            perfObject.stop();
        }
    }

    /**
     *
     * @param guid Id of a turnstile request
     * @param status Status to set the turnstile request to
     * @param message Message associated with the status of the turnstile request
     * @param responseXML XML Document returned by the Turnstile server indicating what forms it was able to process
     * @throws APException
     */
    
    public void stageXML(String guid, TurnstileRequestStatus status, String message, org.jdom2.Document responseXML ) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(TurnstileWorkflowManager.class.getName() + ".stageXML");
        PreparedStatement pstmt = null;
        InputStream inputStream = null;

        try {
            DatabaseKey key = new DatabaseKey(new Id(guid), "guid");
            Connection dbConnection = dbResourceAgent.getConnection(false);
            
            if(responseXML != null){
                // The respnose XML goes directly to the database.
                Format format = Format.getRawFormat();
                // Serialised without an XML declaration; getTurnstileResponse parses this text
                // back with SAXBuilder.
                format.setOmitDeclaration(true);                         
                inputStream = DatabaseAgent.stringToInputStream(XMLOutputterFactory.create(format).outputString(responseXML));
                PerfObject perfObject2 = PerfObjectCollector.startNew(databaseAgent.getClass().getName() + ".updateLOB");
                databaseAgent.updateLOB(dbConnection, "turnstile_upload_queue", "responsexml", key, inputStream, 1, null);
                perfObject2.stop();
            }
            
            pstmt = dbResourceAgent.getPreparedStatement(UPDATE_STATUS_MESSAGE_STMT);
            pstmt.setInt(1, status.getStatus());
            pstmt.setString(2, message);
            pstmt.setString(3, key.getKeyValue().toString());
            pstmt.executeUpdate();         
            
            dbResourceAgent.commit(this);            
        } catch (IOException ex) {
            dbResourceAgent.rollback(this);
            throw new APException(ex);
        }            
        catch (SQLException ex) {
            dbResourceAgent.rollback(this);            
            throw new APException(ex);
        } 
        finally {
            
            try {
                if(inputStream!=null){
                    inputStream.close();
                }
            } catch (IOException ex) {
                ExceptionLogger.log(ex, this.getClass(), "getTurnstileResponse");
            }
            dbResourceAgent.closeDatabaseResources(this);
            perfObject.stop();
        }
    }

    
    /**
     * Inserts one turnstile_files row per attachment, each with a newly generated id, and streams
     * the content into file_image. The caller owns the transaction; this method does not commit.
     * An empty list inserts nothing.
     */
    public void insertFileAttachment(Connection dbConnection, List<IAttachment> items, String fileUID) throws APException {
          
        try {
            for(IAttachment item : items){
                IDCreator idCreator = new IDCreator(dbConnection);
                Id id = new Id(idCreator.createId("turnstileFiles"));
                PreparedStatement pstmt = null;
            
                pstmt = dbResourceAgent.getPreparedStatement(INSERT_FILEATTACHMENT_STMT);
                pstmt.setInt(1, id.intValue());
                pstmt.setString(2, item.getName());
                pstmt.setString(3, item.getContentType());
                // setBytes writes only a placeholder; the real file content comes from updateLOB
                // below.
                pstmt.setBytes(4, INITIAL_BYTESTREAM);    // placeholder; the file content is written by updateLOB below
                pstmt.setInt(5, item.getSize());
                pstmt.setString(6, fileUID);       
                
                pstmt.executeUpdate();  
                databaseAgent.updateLOB(dbConnection, "turnstile_files", "file_image", new DatabaseKey(id, "file_id"), item.getInputStream(), 2, null);
            }
        }
        catch (SQLException sqlex) {
            throw new APException(sqlex);
       }
       catch (IOException ioex) {
            throw new APException(ioex);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this, false);
        }
    }
    
    
    /**
     * This method removes the files uploaded in the manual forms upload using a queue guid
     * @param fileUID - queue guid
     * @throws APException
     */
    public void deleteFileAttachments(String fileUID) throws APException {
        PreparedStatement stmt = null;
        
        try {
            dbResourceAgent.getConnection(true);
            
            final Calendar cal = new GregorianCalendar();
            cal.setTime(new APDate().getUtilDate());
            // The cutoff is exactly 24 hours before now, measured from APDate's current time.
            cal.add(Calendar.DATE, -1); //Get cutoff date
            
            if (null != fileUID) {
                //delete the files of the passed in uuid
                stmt = dbResourceAgent.getPreparedStatement(DELETE_FILES_STMT);
                stmt.setString(1, fileUID);
                stmt.setTimestamp(2, new Timestamp(cal.getTime().getTime()));
            }
            else {
                //if no uuid passed in, then delete the files before the cutoff date  
                stmt = dbResourceAgent.getPreparedStatement(DELETE_OLDFILES_STMT);
                stmt.setTimestamp(1, new Timestamp(cal.getTime().getTime()));
            }
            stmt.execute();
        }
        catch (SQLException sqlex) {
            throw new APException(sqlex);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }
    
    
    /**
     * Sends the files to turnstile and then queues the request locally. Two separate Attachment
     * lists are built because the first set of streams is consumed by the upload. Every stream
     * opened is closed, and every temporary upload item is deleted, even if the call fails.
     */
    public Document uploadForms(ISecurityProfile securityProfile, String guid, List<SecureFileAttachmentInfo> items) throws APException {
        List<InputStream> streams = new ArrayList<>();
        try {
            List<IAttachment> attachments = new ArrayList<IAttachment>();
            for (SecureFileAttachmentInfo item : items) {
                InputStream inputStream = item.getInputStream();
                streams.add(inputStream);
                Attachment attachment = new Attachment(inputStream);
                attachment.setName(item.getFileName());
                attachment.setDocumentType("ACORDFORM");
                attachment.setContentType(item.getContentType());
                attachment.setSize((int) item.getSize());
                attachments.add(attachment);
            }
           
            Document result = null;

            // With no items, nothing is sent and null is returned, but an empty queue row is still
            // inserted below.
            if (!attachments.isEmpty()) {
                TurnstileUploadProvider attachmentProvider = new TurnstileUploadProvider();
                String securityToken = createSecurityToken(securityProfile);
                Response response = attachmentProvider.uploadForms(guid, attachments, securityToken);

                org.w3c.dom.Document responseDoc = (org.w3c.dom.Document) response.getResponse();
                responseDoc = XSLTProcessor.removeNameSpace(responseDoc);
                
                // Only the first status element in the response is checked. Any value other than
                // "success" aborts the call before the request is queued.
                XPath path = new XPath("//status");
                Node node = path.evaluate(responseDoc);
                String status = ((Element) node).getTextContent();
                
                if(!"success".equals(status)){
                    throw new APException("File upload was not a success - response status was: " + status);
                }
                result = (new DOMBuilder()).build(responseDoc);
             }
            
  
             // Fresh streams are read from each item, because the streams used for the upload may
             // already have been read to the end.
             attachments = new ArrayList<IAttachment>();
             for (SecureFileAttachmentInfo item : items) {

                 InputStream inputStream = item.getInputStream();
                 streams.add(inputStream);
                 Attachment attachment = new Attachment(inputStream);
                 attachment.setName(item.getFileName());
                 attachment.setDocumentType("ACORDFORM");
                 attachment.setContentType(item.getContentType());
                 attachment.setSize((int) item.getSize());
                 attachments.add(attachment);
             }
             
             queueRequest(securityProfile, attachments, guid);
       
            return result;          
        } catch (ServiceException | IOException e) {
            throw new APException(e);
        } finally {
            for(InputStream inputStream : streams){
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    ExceptionLogger.log(ioException, this.getClass(), "uploadForms");
                }                
            }
            
            for (SecureFileAttachmentInfo item : items) {
                item.delete();
            } 
        }
    }

    /**
     * This method fetches the response XML it received from Turnstile for a specific file upload request
     *
     * @param guid to get response XML doc for
     * @return Response XML doc from turnstile
     */
    public org.jdom2.Document getTurnstileResponse(String guid, ISecurityProfile securityProfile) throws APException  {
        PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + "." + GET_TURNSTILE_RESPONSE);

        InputStream xmlInputStream = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        org.jdom2.Document turnstileResDoc = null;

        try {
            dbResourceAgent.getConnection(true);

            // The placeholder tag must be expanded before the statement is prepared.
            pstmt = getUserGroupBasedPreparedStatement(securityProfile, SELECT_TURNSTILE_RESPONSE_STMT, 2);

           
            pstmt.setString(1, guid);  // the guid is parameter 1; the user group ids start at parameter 2
            PerfObject perfObject2 = PerfObjectCollector.startNew(pstmt.getClass().getName() + EXECUTE_QUERY);
            rs = dbResourceAgent.executeQuery(pstmt);
            perfObject2.stop();
            if (rs.next()) {
               
                perfObject2.restart(databaseAgent.getClass().getName() + ".getLOB");
                xmlInputStream = databaseAgent.getLOB(rs, 1, 1);
                perfObject2.stop();
                
                SAXBuilder saxBuilder = new SAXBuilder();
                perfObject2.restart(saxBuilder.getClass().getName() + ".build");
                turnstileResDoc = saxBuilder.build(xmlInputStream);
                perfObject2.stop();
            }

        } catch (SQLException sqlException) {
            ExceptionLogger.log(sqlException, this.getClass(), GET_TURNSTILE_RESPONSE);
            throw APException.create(sqlException);
        } catch (JDOMException ex) {
            ExceptionLogger.log(ex, this.getClass(), GET_TURNSTILE_RESPONSE);
            throw APException.create(ex);
        } catch (IOException ioex) {
            ExceptionLogger.log(ioex, this.getClass(), GET_TURNSTILE_RESPONSE);
            throw APException.create(ioex);           
        } finally {
            try {
             if(xmlInputStream!=null){
                xmlInputStream.close();
             }
            } catch (IOException ex) {
               ExceptionLogger.log(ex, this.getClass(), "getTurnstileResponse");
            }
            dbResourceAgent.closeDatabaseResources(this);
            perfObject.stop();
        }
        return turnstileResDoc;
    }

    /**
     * Get the forms that were successfully processed and value xml documents were returned for
     * @param turnstileResDoc JDOM Document of the response from turnstile
     *
     * @return List of forms that were successfully proccessed and values xml documents were returned for
     *
     */
    public List<String> getFormsProcessed(org.jdom2.Document turnstileResDoc) throws APException {
        List<String> forms = new ArrayList<String>();
        try {

            XPathExpression<org.jdom2.Element> formNameExp = XPathExpression.get("/FormServerResponse/ProcessDetails/Forms/Form/FormName");
            List<org.jdom2.Element> nodes = formNameExp.evaluate(turnstileResDoc);

            for (org.jdom2.Element node : nodes) {
                forms.add(node.getTextTrim());
            }

        } catch (APException ex) {
             ExceptionLogger.log(ex, this.getClass(), "getFormsProcessed");
             throw APException.create(ex);
        }

        return forms;
    }       

    
    /**
    * Get the forms that Turnstile will recognize, but does not support converting into values xml documents
    * @param turnstileResDoc JDOM Document of the response from turnstile
    *
    * @return List of forms that are recognized but converting to XML is not yet supported
    *
    */
    public List<String> getFormsNotSupported(org.jdom2.Document turnstileResDoc) throws APException {
        List<String> forms = new ArrayList<String>();
        try {

             XPathExpression<org.jdom2.Element> errorformNameExp = XPathExpression.get("/FormServerResponse/Status/Messages/Message[StatusCode='2004']");
             List<org.jdom2.Element> nodes = errorformNameExp.evaluate(turnstileResDoc);

             for (org.jdom2.Element node : nodes) {
                 String layoutIdentiferText = node.getChild("LayoutIdentiferText").getTextTrim();
                 
                 if(!forms.contains(layoutIdentiferText)){
                    forms.add(layoutIdentiferText);
                 }
             }

        } catch (APException ex) {
              ExceptionLogger.log(ex, this.getClass(), "getFormsNotSupported");
              throw APException.create(ex);
        }
        return forms;
    }
    
    /**
    * Get the forms that Turnstile couldn't identify
    * @param turnstileResDoc JDOM Document of the response from turnstile
    *
    * @return Map of file names to the page numbers that could not be identified
    *
    */
    public Map<String, List<Integer>> getFormsNotRecognized(org.jdom2.Document turnstileResDoc) throws APException {
        Map<String, List<Integer>> forms = new HashMap<String, List<Integer>>();
        
        try {
            XPathExpression<org.jdom2.Element> errorformNameExp = XPathExpression.get("/FormServerResponse/Status/Messages/Message[StatusCode='2001']");
            List<org.jdom2.Element> nodes = errorformNameExp.evaluate(turnstileResDoc);

            for (org.jdom2.Element node : nodes) {
                String fileName = node.getChild("FileName").getTextTrim();
                String pageNumber = node.getChild("PageNumber").getTextTrim();
                
                if(!pageNumber.isEmpty()){
                    int intPageNumber = Integer.parseInt(pageNumber);
                    List<Integer> pages = forms.get(fileName);
                    
                    if(pages==null){
                        pages = new ArrayList<>();
                    }
                    pages.add(intPageNumber);                
                    forms.put(fileName, pages);                    
                }
            }
        } catch (APException ex) {
             ExceptionLogger.log(ex, this.getClass(), "getFormsNotRecognized");
             throw APException.create(ex);
        }        
        return forms;
    }  
    
    
    /**
     * 
     * @param securityProfile The applicable security profile - used to only show records tied to the logged in users belongs to user groups where they are the secondary user group
     * @return a count of the number of files that have been uploaded and are in Queued, Processed or Error state
     */
    public int  getCount(ISecurityProfile securityProfile) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(TurnstileWorkflowManager.class.getName() + ".getCount");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int count = 0;        
        try {
            dbResourceAgent.getConnection(true);
 
            pstmt = getUserGroupBasedPreparedStatement(securityProfile, SELECT_COUNT_QUEUED_AND_PROCESSED_STMT, 1, TurnstileRequestStatus.QUEUED.getStatus(), TurnstileRequestStatus.PROCESSED.getStatus(), TurnstileRequestStatus.ERROR.getStatus());       
            
            PerfObject perfObject2 = PerfObjectCollector.startNew(pstmt.getClass().getName() + EXECUTE_QUERY);
            rs = dbResourceAgent.executeQuery(pstmt);
            perfObject2.stop();            
            if (rs.next()) {              
                perfObject2.restart(databaseAgent.getClass().getName() + ".getCount");
                count = rs.getInt(1);                
                perfObject2.stop();
            }
        } catch (SQLException ex) {
            throw new APException(ex);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
            perfObject.stop();
        }
        return count;
     
    }    
 
    
    /**
     * Create a prepared statement for a select statement that also selects only records that a user is allowed to see based on their secondary user group and is only required when the secondary user group logic is being used
     *
     * @param securityProfile The applicable security profile - used to only show records tied to the logged in users belongs to user groups where they are the secondary user group
     * @param selectStatement SQL select statement (with tag USER_GROUP_IDS where you would like the list of user groups inserted
     * @param userGroupIdStartingColumnNumber The first column a list of user group ids should be inserted
     * @param statuses Any statuses that should be included in the selected result list as status numbers
     */
    private PreparedStatement getUserGroupBasedPreparedStatement(ISecurityProfile securityProfile, String selectStatement, int userGroupIdStartingColumnNumber, int... statuses) throws SQLException {
        Set<Id> userGroupIds = securityProfile.getUserGroups().getUserGroupIds(securityProfile.getSubject().getPrincipal());
        StringBuilder questionMarks = new StringBuilder();

        // With no user groups the list expands to "in ()", which most databases reject.
        for (int questionMarkIndex = 0; questionMarkIndex < userGroupIds.size(); questionMarkIndex++) {
            if (questionMarkIndex > 0) {
                questionMarks.append(',');
            }
            questionMarks.append('?');
        }

        String preparedStatement = selectStatement.replace("{USER_GROUP_IDS}", questionMarks.toString());

        PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(preparedStatement);

        int columnIndex = userGroupIdStartingColumnNumber;
        for (Id userGroupId : userGroupIds) {
            pstmt.setInt(columnIndex, userGroupId.intValue());
            columnIndex++;
        }

        for (int status : statuses) {
            pstmt.setInt(columnIndex, status);
            columnIndex++;
        }

        return pstmt;
    }    
    
    /**
     * 
     * @param securityProfile The applicable security profile - used to only show records tied to the logged in users belongs to user groups where they are the secondary user group
     * @return A list of TurnstileStagedRecord objects that should be displayed to the user - TurnstielStagedRecord objects show the user the status of files they have uploaded to turnstile for processing
     */
    public List<TurnstileStagedRecord> getList(ISecurityProfile securityProfile) throws APException {
        Map<String,TurnstileStagedRecord>  multiFileUploadList = new HashMap<>();
        PerfObject perfObject = PerfObjectCollector.startNew(TurnstileWorkflowManager.class.getName() + ".getList");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            dbResourceAgent.getConnection(true);
          
            pstmt = getUserGroupBasedPreparedStatement(securityProfile, SELECT_QUEUED_AND_PROCESSED_STMT, 1, TurnstileRequestStatus.QUEUED.getStatus(), TurnstileRequestStatus.PROCESSED.getStatus(), TurnstileRequestStatus.ERROR.getStatus());       
       
            PerfObject perfObject2 = PerfObjectCollector.startNew(pstmt.getClass().getName() + EXECUTE_QUERY);
            rs = dbResourceAgent.executeQuery(pstmt);
            perfObject2.stop();
            
            while (rs.next()) {
                perfObject2.restart(databaseAgent.getClass().getName() + ".getList");
               TurnstileStagedRecord stagedRecord = new TurnstileStagedRecord();
               String guid = rs.getString(1);
               String fileName = rs.getString(2);

               // A later file row of the same request only appends its name, for example "a.pdf,
               // b.pdf". Size, content type and status are taken from the first row read.
               if(multiFileUploadList.containsKey(guid)){
                   stagedRecord = multiFileUploadList.get(guid);
                   stagedRecord.setFileName(stagedRecord.getFileName() + ", " + fileName);
               }
               else{
                    stagedRecord.setGuid(guid);
                    stagedRecord.setFileName(fileName);
                    stagedRecord.setContentType(rs.getString(3));
                    stagedRecord.setFileSize(rs.getInt(4));
                    stagedRecord.setLastUpdateTime(rs.getTimestamp(5));
    
                    int status = rs.getInt(6);
                    stagedRecord.setStatus(status);
    
                    if(status==TurnstileRequestStatus.QUEUED.status){
                        stagedRecord.setStatusDesc(TurnstileRequestStatus.QUEUED.getLocalizedStatusDesc());
                    }
                    if(status==TurnstileRequestStatus.PROCESSED.status){
                        stagedRecord.setStatusDesc(TurnstileRequestStatus.PROCESSED.getLocalizedStatusDesc());
                    }     
                    if(status==TurnstileRequestStatus.ERROR.status){
                        stagedRecord.setStatusDesc(TurnstileRequestStatus.ERROR.getLocalizedStatusDesc());
                    }                      
    
                    stagedRecord.setOwnerId(rs.getInt(7));                
                    stagedRecord.setMessage(rs.getString(8));
                    multiFileUploadList.put(guid, stagedRecord);
               }
            
                perfObject2.stop();
            }
        } catch (SQLException ex) {
            throw new APException(ex);
        } finally {
            dbResourceAgent.closeDatabaseResources(this);
            perfObject.stop();
        }
        
        List<TurnstileStagedRecord> stageRecords = new ArrayList<>(multiFileUploadList.values());
        
        Collections.sort(stageRecords);
        return stageRecords;
    }

    /**
     *
     * @param securityProfile The applicable security profile - used to only show records tied to the logged in users belongs to user groups where they are the secondary user group
     * @param guid GUID of the request to create a chain of work items for based on it's form response XML
     * @param lobs List of lines of business to create work items for
     *
     * @return List of records describing the work items created
     */
    public List<TurnstileWorkItemRecord> createWorkItemFromTurnstileResponse(ISecurityProfile securityProfile, String guid, List<String> lobs) throws APException {
        org.jdom2.Document tsResponse = getTurnstileResponse(guid, securityProfile);
        return createWorkItemFromTurnstileResponse(tsResponse, securityProfile, guid, lobs, new Id(""));
    }

    /**
     *
     * @param securityProfile The applicable security profile - used to only show records tied to the logged in users belongs to user groups where they are the secondary user group
     * @param guid GUID of the request to create a chain of work items for based on it's form response XML
     * @param lobs List of lines of business to create work items for
     *
     * @return List of records describing the work items created
     */
    public List<TurnstileWorkItemRecord> createWorkItemFromTurnstileResponse(org.jdom2.Document turnstileResDoc, ISecurityProfile securityProfile, String guid, List<String> lobs, Id accountId) throws APException {
        org.w3c.dom.Document inputDoc = null;
        org.w3c.dom.Document responseDoc = null;
        try {
            TurnstileWorkItemCreationProvider workItemService = new TurnstileWorkItemCreationProvider();
            if (turnstileResDoc == null) {
                throw new APException("Upload not staged for request: " + guid);
            }

            inputDoc = XMLConverter.asW3CDocument(turnstileResDoc);
            String securityToken = createSecurityToken(securityProfile);

            Response response = workItemService.process(securityToken, inputDoc, lobs, guid, accountId.asString());


            responseDoc = (org.w3c.dom.Document) response.getResponse();
            responseDoc = XSLTProcessor.removeNameSpace(responseDoc);

            org.jdom2.Document outputDoc = XMLConverter.asJDOMDocument(responseDoc);
            List<TurnstileWorkItemRecord> workItems = new ArrayList<TurnstileWorkItemRecord>();

            boolean success = false;
            XPathExpression<org.jdom2.Element> responseEntryExpression = XPathExpression.get(".//ResponseEntry");
            XPathExpression<org.jdom2.Element> messageStatusExpression = XPathExpression.get(".//MsgStatusCd");
            XPathExpression<org.jdom2.Element> apURLExpression =XPathExpression.get(".//com.quatator.URL");
            XPathExpression<org.jdom2.Element> extendedStatusExpression = XPathExpression.get(".//ExtendedStatusDesc");
            XPathExpression<org.jdom2.Element> extendedCodeExpression = XPathExpression.get(".//ExtendedStatusCd");
            XPathExpression<org.jdom2.Element> extendedCodeExpressionWithCritical = XPathExpression.get(".//ExtendedStatusCd[text()= 'Critical']");
            XPathExpression<org.jdom2.Element> msgStatusExpression = XPathExpression.get(".//MsgStatus");
            List<org.jdom2.Element> resEntries = responseEntryExpression.evaluate(outputDoc);

            for (org.jdom2.Element resEntry : resEntries) {

                String lobCd = resEntry.getChild("LOBCd").getTextTrim();
                String _accountId = resEntry.getChild("accountid") == null ? "" : resEntry.getChild("accountid").getTextTrim();
                int workItemId = -1;
                int acctId = -1;
                // An entry without an account id leaves acctId at -1.
                if (!StringUtilities.isEmptyOnTrim(_accountId)) {
                    acctId = Integer.parseInt(_accountId);

                }

                org.jdom2.Element statusNode = messageStatusExpression.evaluateFirst(resEntry);
                org.jdom2.Element msgStatus = msgStatusExpression.evaluateFirst(resEntry);
                String status = statusNode.getTextTrim();
                String url = null;
                String convGuid = null;
                StringBuilder message = new StringBuilder(UPLOAD_WRITER_ERROR);
                String transactionName = null;

                // should care only about status = SUCCESS, since the work item created  has correct LOB info. If its Error, even though work item is created, the LOB info may not be correct.
                // If the LOB Code specified in the form does not exist in the system(eg: F2), no wroktItem will be created and the Id will be -1.
                // If the work Item ID is valid, URL will be returned. If not, URL will be empty
                if ("SuccessWithInfo".equals(status)) {
                    String _workItemId = resEntry.getChild("workitemid") == null ? "" : resEntry.getChild("workitemid").getTextTrim();
                    if (!StringUtilities.isEmptyOnTrim(_workItemId)) {
                        workItemId = Integer.parseInt(_workItemId);
                    }
                    
                    //Even though we receive a statuscode of SuccessWithInfo the Critical code tells the true story
                    org.jdom2.Element extendedStatusCd = extendedCodeExpressionWithCritical.evaluateFirst(msgStatus);
                    if(null!=extendedStatusCd){
                        org.jdom2.Element extendedStatusDesc = extendedStatusExpression.evaluateFirst(msgStatus);
                        message.append(extendedStatusDesc.getText());
                        status = "Error"; 
                    }                    
                    
                    org.jdom2.Element urlEl = apURLExpression.evaluateFirst(resEntry);
                    url = urlEl.getText();
                    if (!StringUtilities.isEmpty(url)) {
                        int pos = url.indexOf('?');
                        if (pos >= 0) {
                            String urlparams = url.substring(pos + 1);
                            // The query string is rewritten with commas as separators to suit
                            // generateMapFromURLParameters. For example, "a=1&b=2" becomes
                            // "a=1,b=2".
                            urlparams = urlparams.replace('&', ',');
                            @SuppressWarnings("unchecked")
                            Map<String, String> params = URLHandler.generateMapFromURLParameters(urlparams);
                            convGuid = params.get("ConversionGUID");
                            transactionName = params.get("TRANSACTION_NAME");
                            String token = params.get("USERINFO");
                            // Strips the encrypted USERINFO credentials out of the URL before it
                            // is returned to the browser. A URL with no USERINFO parameter gives a
                            // null token, and replace then throws.
                            url = url.replace(token, "");

                            url = JSPHelper.get(securityProfile.getRequest()).appendCSRFToken(url);
                        }
                    } else {
                        status = "Error"; 
                        message.append("No URL for work item returned");                      
                    }
                    if (null == extendedStatusCd && !StringUtilities.isEmpty(url)) {                      
                       success = true;                       
                       message = new StringBuilder(UPLOAD_WRITER_SUCCESS); 
                    }                  
                    
                    
                } else {
                    
                    org.jdom2.Element extendedStatusCd = extendedCodeExpression.evaluateFirst(msgStatus);
                    message.append(extendedStatusCd.getText());
                    message.append(" ");
                    org.jdom2.Element msgNode = extendedStatusExpression.evaluateFirst(msgStatus);
                    message.append(msgNode.getText());
                }
                try {
                    Connection conn = dbResourceAgent.getConnection(true);
                     // Entries for the account transaction (default name "account") are read and
                     // re-indexed as accounts. All other entries are re-read and persisted as LOB
                     // work items using workItemId, which is -1 when no id was returned.
                     if(AppProperties.getAppProperties().getStringProperty("ACCOUNT.TRANSACTION_NAME", "account").equalsIgnoreCase(transactionName))
                     {
                        //account work items are read from the database to get the entity name and re-index the account
                        IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
                        IAccount account = (IAccount)workItemManager.read(conn, new Id(acctId), securityProfile) ;
                        String entityName = account.getEntityName();
                        if(null != account.getOtherName()){
                            entityName += ' ' + account.getOtherName();
                        }                        
                        
                        TurnstileWorkItemRecord workItemRes = new TurnstileWorkItemRecord(lobCd, status, null, guid, convGuid, workItemId, url, transactionName, WorkItemType.ACCOUNT_WORK_ITEM_TYPE, entityName, acctId);
                        workItems.add(workItemRes);
                        
                        account.setCommitFlag(true);
                        workItemManager.persist(conn, account, securityProfile);
                        IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();
                        account.setLastUpdateTime(new APDate().getTimestamp());

                        // retrieve account data to index.
                        APDOMDBManager domManager = new APDOMDBManager(conn);
                        APDataCollection apData = domManager.get(acctId);
                        account.setDataCollection(apData);
                        provider.indexAccount(conn, account);
                    }
                    else {
                        TurnstileWorkItemRecord workItemRes = new TurnstileWorkItemRecord(lobCd, status, message.toString(), guid, convGuid, workItemId, url, transactionName, WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, null, acctId);
                        workItems.add(workItemRes);
                        IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
                        IWorkItem workItem= workItemManager.read(conn, new Id(workItemId), securityProfile);
                        workItem.setCommitFlag(true);
                        workItemManager.persist(conn, workItem, securityProfile);
                        
                    }
                    dbResourceAgent.commit(this);
                }
                catch (APException| SQLException exception) {
                    dbResourceAgent.rollback(this);                   
                    throw new ServiceException(exception);
                }
            }

                // Once any entry succeeds, the uploaded files are linked to every work item
                // collected, once each, and the request is marked COMPLETE.
                if (success) {
                    try {
                        Connection conn = dbResourceAgent.getConnection(false);
                        for (TurnstileWorkItemRecord workItemInfo : workItems) {
                            if (workItemInfo.getWorkitemid() != -1) {
                                TurnstileFileManager fileMgr = new TurnstileFileManager();
                                fileMgr.associateUploadFileWithWorkItem(conn, workItemInfo.getTransactionName(), securityProfile, workItemInfo.getWorkitemid(), workItemInfo.getQueueId());
                            }
                        }
                        // updateStatus commits on its own autocommit connection, separately from
                        // the file associations.
                        updateStatus(guid, TurnstileRequestStatus.COMPLETE, "processed");
                        dbResourceAgent.commit(this);                          
                    } catch (SQLException e) {
                        dbResourceAgent.rollback(this);
                        throw new ServiceException(e);
                    }
                }
            return workItems;
        } catch (ServiceException e) {   
            //FIND LOB NOT FOUND Exception before doing anyting
            if (e.getSoapFault() != null && inspectFaultSubcode(e.getSoapFault(), "LobNotFound")) {
                throw new LobNotFoundException(e);
            }    
        
            ExceptionLogger.log(e, this.getClass(), "createWorkItemFromTurnstileResponse" );
            updateStatus(guid, TurnstileRequestStatus.ERROR, e.getMessage());
            throw APException.create(e);
        }
    }
    /**
     * This method is here so we can handle the LOBNotFound exception 
     * 
     * @param soapFault the SOAP fault to inspect
     * @param searchCode text to look for in the fault subcode
     * @return true if the fault carries a matching subcode
     */
    private boolean inspectFaultSubcode(SOAPFault soapFault, String searchCode) {
        try {
            org.w3c.dom.Document responseDoc = XSLTProcessor.removeNameSpace(soapFault.getOwnerDocument());
            org.jdom2.Document outputDoc = XMLConverter.asJDOMDocument(responseDoc);
            // searchCode is inserted into the XPath unescaped, so it must not contain a single
            // quote.
            XPathExpression<org.jdom2.Element> subcodePath = XPathExpression.get("Envelope/Body/Fault/Code/Subcode[contains(text(), '" + searchCode + "')]");
            org.jdom2.Element subcode = subcodePath.evaluateFirst(outputDoc);
            
            return null != subcode;
        } catch(ServiceException | XPathException e){
            ExceptionLogger.log(e, this.getClass(), "createWorkItemFromTurnstileResponse" );
        }
        // Returns false, not an exception, when the fault document cannot be converted or
        // searched.
        return false;
    }

    /**
     * Builds the security token used to call the turnstile services from the user's stored credentials.
     *
     * @param securityProfile The applicable security profile - used to only show records tied to the logged in users belongs to user groups where they are the secondary user group
     * @return security token to use to call create workitem service
     * @throws APException
     */
    public String createSecurityToken(ISecurityProfile securityProfile) throws APException {
        String securityToken = null;
        try { 

            // Get encrypted password from the subject and decrypt.
            String userEncryptedPwd = CredentialsAgent.get().getEncryptedCredentialValue(securityProfile.getSubject(), "epassword");
            String password = CredentialsAgent.get().decrypt(userEncryptedPwd, CredentialsAgent.EncodingType.BASE64);
            String userId = securityProfile.getSubject().getLoginId();

            UserCredentials user = new UserCredentials(userId, password, "NONE", null);
            securityToken = URLHandler.encryptUserCredentials(user);

            securityToken = securityToken.substring(securityToken.indexOf("USERINFO=") + 9);
        } catch (AuthenticationException e) {
            throw new APException(e);
        } catch (com.quatator.security.exception.SecurityException e) {
            throw new APException(e);
        }
        return securityToken;
    }
    

    /**
     *
     * @param securityProfile The applicable security profile - used to only show records tied to the logged in users belongs to user groups where they are the secondary user group
     * @param guid GUID of the request to create a chain of work items for based on it's form response XML
     * @param lobs List of lines of business to create work items for
     * @param accountId Id of the account to attach the work items to
     * @return List of records describing the account and the work items created
     * @throws com.quatator.shared.APException
     */
    public List<TurnstileWorkItemRecord> createWorkItemWithAccount(ISecurityProfile securityProfile, String guid, List<String> lobs, int accountId) throws APException {
        try {
            org.jdom2.Document tsResponse = getTurnstileResponse(guid, securityProfile);
            Connection conn = dbResourceAgent.getConnection(false);
            List<TurnstileWorkItemRecord> workItems = new ArrayList<TurnstileWorkItemRecord>();
            IAccount account = null;
            Id acctId = new Id(accountId);
            String url = "";
            if (AccountManagementFeature.get().isOn())  {              
                if (!WorkItem.NULL_ACCOUNT_ID.equals(acctId)) {
                    // If they picked an existing account, update the account with the last time the data was used (last updated time) and last updated person (modifying user).  
                    // If no action was taken on the account then these fields do not need to be populated as there was no modification to the account itself
                    // call below will update last update time.
                    account = (IAccount) WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE).read(conn, acctId, securityProfile);
                    url = "DisplayWorkInProgress?action=View&WorkListType=AccountItemsView&WORKITEMID=" + account.getWorkItemId().asString();
                    
                    IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();
                    account.setLastUpdateTime(new APDate().getTimestamp());

                   // retrieve account data to index.
                    APDOMDBManager domManager = new APDOMDBManager(conn);
                    APDataCollection apData = domManager.get(acctId.intValue());
                    account.setDataCollection(apData);
                   
                    provider.indexAccount(conn, account);
                }            
                // A leading slash is removed so the URL stays relative.
                if (!StringUtilities.isEmptyOnTrim(url) && url.charAt(0) == '/') {
                    url = url.substring(1);
                }
                if (null != account) {
                    url = JSPHelper.get(securityProfile.getRequest()).appendCSRFToken(url);
                    String entityName = account.getEntityName();
                    if(null != account.getOtherName()){
                        entityName += ' ' + account.getOtherName();
                    }                     
                    TurnstileWorkItemRecord workItemRes = new TurnstileWorkItemRecord(account.getLOB(), "Success",null,guid, guid, account.getWorkItemId().intValue(), url, account.getTransactionId(), WorkItemType.ACCOUNT_WORK_ITEM_TYPE, entityName, account.getWorkItemId().intValue());
                    workItems.add(workItemRes);
                }                        
            }

            workItems.addAll(createWorkItemFromTurnstileResponse(tsResponse, securityProfile, guid, lobs, acctId));
            dbResourceAgent.commit(this);
            return workItems;
        } catch (SQLException sqlex) {
            throw new APException(sqlex);
        } finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }
    
    /**
     * Builds a new account from the first PolicyQuoteInqRq element in the response. It works on a
     * clone, so the caller's document is not changed by the detach. If no such element exists,
     * setRootElement receives null.
     */
    public IAccount createAccount(org.jdom2.Document tsResponse, String guid, ISecurityProfile securityProfile) throws APException {
        try {
            org.jdom2.Document policyDoc = new org.jdom2.Document();
            XPathExpression<org.jdom2.Element> policyQuoteInqRqExpression = XPathExpression.get(".//*[contains(local-name(),'PolicyQuoteInqRq')]");
            
            org.jdom2.Document turnstileXML = tsResponse.clone();
            org.jdom2.Element policyQuoteInqRq = policyQuoteInqRqExpression.evaluateFirst(turnstileXML);            
            policyDoc.setRootElement(policyQuoteInqRq.detach());
            
            APDataCollection accountData = APDOMFactory.createDataCollection("Account");
            Transaction transactionForNewAccount = TransactionDefinitionManager.getTransaction("account");
            TransformerResourceProvider resourceProvider = (TransformerResourceProvider) ResourceProvider.getResourceProvider(ResourceType.TRANSFORMER);
            IAPDataCollectionTransformer transformer = resourceProvider.getByLOB( transactionForNewAccount.getLobCode(), TargetFormat.ACORDWorkItemUpFill );
        
            if (null != transformer)  {
                try {
                    accountData.setDocument( policyDoc );
                    transformer.transform( accountData, TargetFormat.ACORDWorkItemUpFill, null );
                }
                catch (APDataCollectionTransformationException e) {
                    throw new APException(e);
                }
            }          
          
            ControlData controlData = new ControlData();
            controlData.put("METHOD", "UPLOAD");
            controlData.put("DEFAULT_DATA_COLLECTION", accountData.getName());
            controlData.put("TRANSACTION_NAME", transactionForNewAccount.getId());
            DataManager dataManager = new DataManager(null, controlData, null, null); 
          
            UploadDataManager  uploadDataManager = new UploadDataManager(dataManager, accountData); // Updating a data manage in place
            uploadDataManager.updateInputDataCollectionInPlace(transactionForNewAccount, true);

            APDataCollection targetXML = dataManager.getAPDataCollection();
            // The original document is cleared, so later edits are not compared against the
            // uploaded input.
            targetXML.setOriginalDocument(null);
            
            String accountType = targetXML.getFieldValue(ACCOUNT_TYPE_PATH, "");
            // When there are several account holders, one is dropped: the first if the name type
            // is empty, otherwise the second.
            if(targetXML.getCount(ACCOUNT_HOLDER_PATH)>1){
                if("".equals(accountType)){
                   targetXML.deleteElement(ACCOUNT_HOLDER_PATH, 0);     
                }
                else{
                  targetXML.deleteElement(ACCOUNT_HOLDER_PATH, 1);                  
                }
            }
            targetXML.setFieldValue("BroadLOBCd",targetXML.getFieldValue(ACCOUNT_TYPE_PATH, ""));
            
            WorkItemCreateInfo workItemCreateInfo = new WorkItemCreateInfo(securityProfile, transactionForNewAccount);
            workItemCreateInfo.setDataCollection(dataManager.getAPDataCollection());
            workItemCreateInfo.setUpload(false);
            workItemCreateInfo.setPreConditions(dataManager.getPreConditions());
            // Creation, data, preconditions and menu state all use the same non-autocommit
            // connection. This method does not commit; the caller must.
            workItemCreateInfo.setCommitFlag(true); // Account should also complete in one unit of work.
          
            Connection unitOfWorkConnection = dbResourceAgent.getConnection(false);
            IWorkItemCreator workItemCreator = WorkItemFactory.createWorkItemCreator(workItemCreateInfo);
            Account account = (Account)workItemCreator.createWorkItem(dbResourceAgent);

            IWorkItemManager wim = WorkItemFactory.createWorkItemManager(transactionForNewAccount.getWorkItemType());
            wim.persist(unitOfWorkConnection, account, securityProfile);

           //Update Contact Metadata
            if (wim instanceof AccountManager)  {
                APDataCollection apData = dataManager.getAPDataCollection();
                ((AccountManager)wim).updateAccountContactMetaDataSetting(apData);
            }
           //Perist data
            APDOMDBManager dbManager = new APDOMDBManager(unitOfWorkConnection);
            dbManager.persist(dataManager.getAPDataCollection(), securityProfile.getSubject().getLoginId());

            PreConditionsStore.persist(dataManager.getPreConditions(), unitOfWorkConnection);
   
            //Create MenuContrroller
            controlData.setWorkItem(account);
            controlData.put("WORKITEMID", Integer.valueOf(account.getWorkItemId().intValue()));
            MenuController menuController = MenuController.getMenuController(controlData, dbResourceAgent);
                      
           //Mark pages as visited
            List<String> pages = transactionForNewAccount.getAllPageIds();
            for (String pageId : pages) {
                // Every page of the account transaction is marked visited, so the new account
                // opens without any page left unvisited.
                menuController.setPageStatus(pageId, 1, "visited");
            }
            menuController.store();  
            
            return account;
        } catch (SQLException ex) {
            throw new APException(ex);
        }
    }
    
    /**
     * Returns the part of the client path after the last backslash, or else after the last slash.
     * A name with neither is returned unchanged. For example, "C:\\docs\\a.pdf" gives "a.pdf".
     */
    public String getFileName(FileItem item) {
        String fileName = "";
        
        int fileIndex = item.getName().lastIndexOf("\\");
        
        fileName = item.getName();
        if (fileIndex != -1) {
            fileName = item.getName().substring(fileIndex + 1);
        } else {
            fileIndex = item.getName().lastIndexOf("/");
            if(fileIndex != -1)  { 
                fileName = item.getName().substring(fileIndex + 1);
            }          
        }
        
        return fileName;

    }
    
}
