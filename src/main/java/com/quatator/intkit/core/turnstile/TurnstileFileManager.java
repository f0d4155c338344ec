package com.quatator.intkit.core.turnstile;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.RandomGUID;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.shared.APException;
import com.quatator.shared.LoggableStackTrace;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.workitemassistant.WorkItemAssistantProvider;
import com.quatator.turnstile.SnippetDataManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitemassistant.WorkItemAssistantSection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Helper class for managing the files received from Turnstile gateway.
 */
public class TurnstileFileManager {

    /**
     * classname
     */
    private static final String CLASSNAME = TurnstileFileManager.class.getName();

    /** app logger */
    private static final Logger LOGGER = LoggingManager.getLogger(TurnstileFileManager.class.getPackage().getName());

    /** Resource agent. */
    private DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);

    /** DatabaseAgent */
    private static final DatabaseAgent DATABASE_AGENT = DatabaseAgent.getDatabaseInstance();

    /**
     * Insert statement for inserting the files which have been attached against a work item.
     */
    private static final String INSERT_WORKITEM_ASSISTANT_FILEATTACHMENT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement(
                    "INSERT INTO ${db_table_prefix}work_item_assistant_file_att (wi_assistant_id, work_item_id, page_id, file_name, content_type,"
                                    + " file_image, file_type, section_id, file_size, entered_by, entered_by_name, creation_time)"
                                    + " VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'system', ${db_current_time_function})");
    
    /**
     * Update the file_image of the current file uploaded 
     */
    private static final String UPDATE_WORKITEM_ASSISTANT_FILEATTACHMENT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement(
            "UPDATE ${db_table_prefix}work_item_assistant_file_att  set file_image = (select file_image from ${db_table_prefix}turnstile_files where file_id=? ) where " +
            		"${db_table_prefix}work_item_assistant_file_att.file_name =? and work_item_id=? ");
            
    /**
     * select statement for  reading in the file.
     */
    private static final String selectFileAttachmentStatement = DatabaseAgent.databaseNormalizeSQLStatement(
    		"select file_id, file_name, content_type, file_size, queue_guid, file_image from ${db_table_prefix}turnstile_files where queue_guid= ?");

    /**
     * Insert statement for inserting the image snippet associated with a particular page and workitem into the DB.
     */
    private static final String INSERT_SNIPPET_IMAGE_STATEMENT = DatabaseAgent
                    .databaseNormalizeSQLStatement("INSERT INTO ${db_table_prefix}snippet_image (snippet_image_id, work_item_id,"
                                    + " file_name, page_number, page_image, last_update_time)" + " VALUES( ?, ?, ?, ?, ?, ${db_current_time_function})");
    /**
     * Read statement for reading the image snippet associated with a particular page and workitem into the DB.
     */
    private static final String READ_SNIPPET_IMAGE_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("SELECT page_image"
                    + " FROM ${db_table_prefix}snippet_image" +  " WHERE work_item_id = ? and file_name = ? and page_number = ?");

    /** The attachment cache directory. */
    private static final File FILE_CACHE_DIRECTORY = RequestHelper.getFileAttachmentCacheDirectory();
    
    /**
     * Float value by which the image is scaled up.
     */
    public static final float IMAGE_SCALE_FACTOR = 4.0f;

    /**
     * Utility class. Wraps together the various elements representing a turnstile file.
     */
    private final class TurnstileFile {
        /** Unique id of this file. */
        private int fileId;
        /** File name */
        private String fileName;
        /** File content type */
        private String contentType;
        /** File size */
        private int fileSize;
        /** File UID */
        private String fileUID;
        /** The file path - temporary */
        private String filePath;
        
        private TurnstileFile(int id, String name, String type, int size, String uid) {
            this.fileId = id;
            this.fileName = name;
            this.fileSize = size;
            this.fileUID = uid;
            this.contentType = type;
        }
        
        public int getFileId() {
            return fileId;
        }
        public String getFileName() {
            return fileName;
        }
        public String getContentType() {
            return contentType;
        }
        public int getFileSize() {
            return fileSize;
        }
        public String getFileUID() {
            return fileUID;
        }

        public String getFilePath()
        {
            return filePath;
        }

        public void setFilePath(String filePath)
        {
            this.filePath = filePath;
        }
    }
    
    /**
     * Associate an attached file with a work item.
     * @param conn database connection
     * @param transactionName transaction name
     * @param profile security profile of the user.
     * @param workItemId work item Id.
     * @param fileUID file unique id.
     * @throws APException If an error occurs.
     */
    protected void associateUploadFileWithWorkItem(Connection conn, String transactionName, ISecurityProfile profile, int workItemId,
                    String fileUID) throws APException {
        LOGGER.logp(Level.INFO, CLASSNAME, "associateUploadFileWithWorkItem", "The associated file UID is:" + fileUID);
        // Swaps in a resource agent bound to the caller's connection, so every later insert,
        // select and update in this call runs on that connection rather than the one made at
        // construction.
        this.dbResourceAgent = new DatabaseResourceAgent(conn);
        Transaction transaction = TransactionDefinitionManager.getTransaction(transactionName);
        // A transaction-level document type wins; the application-wide property is read only when
        // the transaction leaves it null, and docType may still be null after both.
        String docType = transaction.getTranLOBAppStringBasedPropertyValue("turnstile.file.document_type", null);
        if(null == docType) {
            docType = AppProperties.getAppProperties().getStringProperty("turnstile.file.document_type", null);
        }
        LOGGER.logp(Level.INFO, CLASSNAME, "associateUploadFileWithWorkItem", "document type=" + docType);
        this.createWorkItemAssistantFile(profile, transaction, workItemId, docType, fileUID);
    }

    /**
     * Add a work item assistant file using the transaction and the securityprofile
     * 
     * @param securityProfile
     *            security profile
     * @param transaction
     *            transaction
     * @param workItemId
     *            work item id.
     * @param docType document type
     * @param fileUID file unique id.
     * @throws APException
     *             If an error occurs.
     */
    private void createWorkItemAssistantFile(ISecurityProfile securityProfile, Transaction transaction, int workItemId, String docType,
                    String fileUID) throws APException {
        // first check if the work item assistant is supported.
        String workItemAssistantSupported = AppProperties.getAppProperties().getStringProperty("workitem_assistant_supported", null);
        // Only the exact text "true", in any case, turns the feature on; a missing property gives
        // null and the method returns without writing anything.
        if (!"true".equalsIgnoreCase(workItemAssistantSupported)) {
            LOGGER.logp(Level.INFO, CLASSNAME, "addWorkItemAssistantFile", "WorkItem Assistant is not supported.");
            return;
        }
        WorkItemAssistantProvider workItemAssistantProvider = transaction.getWorkItemAssistantProvider();
        if (workItemAssistantProvider == null) {
            return;
        }
        List<WorkItemAssistantSection> sections = workItemAssistantProvider.getAuthorizedSections(securityProfile);
        String sectionId = null;
        // The first authorized section whose type is "fileAttachments" is used; with no sections,
        // or none of that type, nothing is stored for this file.
        if (null != sections) {
            for (WorkItemAssistantSection section : sections) {
                if ("fileAttachments".equalsIgnoreCase(section.getType())) {
                    sectionId = section.getId();
                    break;
                }
            }
        }
        if (null == sectionId) {
            LOGGER.logp(Level.INFO, CLASSNAME, "addWorkItemAssistantFile", "No WorkItemAssistant section is found.");
            return;
        } else {
            LOGGER.logp(Level.INFO, CLASSNAME, "addWorkItemAssistantFile", "sectionID is found:" + sectionId);
        }
        
        Map<String, String> pagesToProcess = new HashMap<String, String>();
        SnippetDataManager snipMgr = new SnippetDataManager();
        
        APDataCollection snippetsData = snipMgr.getSnippetDataCollection(workItemId);
        // Stays empty when no snippet data exists; an empty score later picks the native-form
        // rendering that keeps horizontal margins.
        String confScore="";
        if(snippetsData != null) {
	        confScore = snippetsData.getFieldValue("snippet.confidencescore", null, "");
	        IdIterator it = new IdIterator(snippetsData, new ElementPathExpression("pagesToProcess"));
	        int[] idArray;
	        while ((idArray = it.findNext(snippetsData))!=null){
	        	String fileName = snippetsData.getFieldValue("pagesToProcess.@fileName",idArray ,null); 
	        	String pages = snippetsData.getFieldValue("pagesToProcess",idArray ,null);
			    // Keyed by file name, so a second pagesToProcess entry with the same fileName
			    // overwrites the earlier page list.
			    pagesToProcess.put(fileName, pages);
	        }
        }
        List<TurnstileFile> files = getFileAttachment(fileUID);
		for (TurnstileFile fileInfo : files) {
			insertWorkItemAssistantFileAttachment(fileInfo, sectionId, docType, securityProfile.getSubject().getLoginId(), workItemId);
			//remove .pdf
			String fileName = fileInfo.getFileName().toLowerCase().replace(".pdf","");			
			fileName = fileName.replaceAll("\\s", "_");
			if(pagesToProcess.get(fileName) != null){
				// A missing confidence score renders the pages as native forms, with margins kept;
				// with a score present the horizontal margins are trimmed.
				if(StringUtilities.isEmpty(confScore))
					prepareAndStoreSnippets("png", fileInfo.getFilePath(),fileName, pagesToProcess.get(fileName), workItemId, true);
				else 
					prepareAndStoreSnippets("png", fileInfo.getFilePath(),fileName, pagesToProcess.get(fileName), workItemId);
			}
		}
     }

    /**
     * Insert a row into the work item assistnat table for tracking the work item files.
     * 
     * @param fileInfo the file
     * @param sectionId
     * @param docType
     * @param loginId
     * @param workItemId
     *            work item id.
     * @throws APException
     *             If an error occurs.
     */
    private void insertWorkItemAssistantFileAttachment(TurnstileFile fileInfo, String sectionId, String docType, String loginId, int workItemId)
                    throws APException {
        // One attachment row is written per file: first a row with a one-byte placeholder image,
        // then an update that copies the real image from turnstile_files.
        try {
            // Auto-commit is requested as false here; the resources are closed in finally with
            // false as well.
            Connection conn = this.dbResourceAgent.getConnection(false);
            PreparedStatement pstmt = null;
            IDCreator idCreator = new IDCreator(conn);
            Id id = new Id(idCreator.createId("WIAssistantFileAttachment"));
            if (fileInfo != null) {
            	///begin - insert into work item file attachment
                pstmt = this.dbResourceAgent.getPreparedStatement(INSERT_WORKITEM_ASSISTANT_FILEATTACHMENT_STATEMENT);
                pstmt.setInt(1, id.intValue());
                pstmt.setInt(2, workItemId);
                pstmt.setString(3, null);
                pstmt.setString(4, fileInfo.getFileName());
                pstmt.setString(5, fileInfo.getContentType());
                // A one-byte placeholder stands in for the image until the following UPDATE
                // replaces it by a sub-select, so the image never passes through Java memory.
                pstmt.setBytes(6, new byte[1]);
                pstmt.setString(7, docType);
                pstmt.setString(8, sectionId);
                pstmt.setInt(9, fileInfo.getFileSize());
                pstmt.setString(10, loginId);
                pstmt.executeUpdate();
                pstmt.close();
                ///end - insert into work item file attachment
                
                ///begin - update the table with the file_image from the attachment
                pstmt = this.dbResourceAgent.getPreparedStatement(UPDATE_WORKITEM_ASSISTANT_FILEATTACHMENT_STATEMENT);
                // Matching is by file name and work item, so any earlier rows with the same name
                // on this work item also receive this file's image.
                pstmt.setInt(1, fileInfo.getFileId());
                pstmt.setString(2, fileInfo.getFileName());
                pstmt.setInt(3, workItemId);
                pstmt.executeUpdate();
                ///end - update the table with the file_image from the attachment
                
            }
        } catch (SQLException sqlex) {
            LOGGER.logp(Level.SEVERE, CLASSNAME, "createWorkItemFileAttachment", LoggableStackTrace.getStackTrace(sqlex));
            throw new APException(sqlex);
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this, false);
        }
    }
    
    /**
     * Reads every turnstile_files row for the queue GUID and copies each image into the attachment
     * cache directory. An unknown GUID gives an empty list.
     */
    private List<TurnstileFile> getFileAttachment(String fileUID) throws APException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<TurnstileFile> files = new ArrayList<TurnstileFile>();
        try {
            this.dbResourceAgent.getConnection(false);

            pstmt = this.dbResourceAgent.getPreparedStatement(selectFileAttachmentStatement);
            pstmt.setString(1, fileUID);

            rs = pstmt.executeQuery();
            while (rs.next()) {
            	
            	TurnstileFile file = new TurnstileFile(
            			rs.getInt("file_id"), rs.getString("file_name"), rs.getString("content_type"), rs.getInt("file_size"), rs.getString("queue_guid"));

            	// copy the resultant input stream into the temp directory
                try {
					// A random GUID prefix keeps names unique within the cache directory, and only
					// the last path segment is kept so a name with '/' or '\\' cannot point
					// outside that directory.
					File cacheFile = new File(FILE_CACHE_DIRECTORY, RandomGUID.generateGUID() + lastPathSegment(file.getFileName()));

				    try (FileOutputStream fileOutstream = new FileOutputStream (cacheFile);
                            InputStream dbInputStream = DATABASE_AGENT.getLOB(rs, 6, 2)) {
		            byte[] buffer = new byte[8192];
		            int bytesRead = 0;
		            // Reads stop on a zero-byte read as well as at end of stream.
		            while ((bytesRead = dbInputStream.read(buffer)) > 0) {
		            	fileOutstream.write(buffer, 0, bytesRead);
		            }
				    }
		            
		            file.setFilePath(cacheFile.getAbsolutePath());
				} catch (IOException e) {
					// An IO failure ends the whole read; files already cached stay on disk, and
					// the database resources are still closed by the finally block.
					throw new APException(e);
				}

                files.add(file);
				
            }

        } catch (SQLException ex) {
            LOGGER.logp(Level.SEVERE, CLASSNAME, "getFileAttachment", LoggableStackTrace.getStackTrace(ex));
            throw APException.create(ex);
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this, true);
        }
        return files;
    }


	/**
	 * Prepare and store the extracted snippets/images by storing them in the database.
	 * @param imageFormat the format to use for the extracted image.
	 * @param filePath the filePath of the document to be processed.
	 * @param fileName the name of the file the snippets are stored under.
	 * @param pagesToExtract comma separated list of the page numbers to extract.
	 * @param workitemId the workitemid
	 * @throws APException thrown if there is an error in accessing resource.
	 */
	protected void prepareAndStoreSnippets(String imageFormat, String filePath, String fileName,  String pagesToExtract, int workitemId ) throws APException{
		// Defaults to non-native handling, so the horizontal margins are trimmed.
		prepareAndStoreSnippets(imageFormat, filePath, fileName, pagesToExtract, workitemId, false);		
	}
	
	/**
	 * Prepare and store the extracted snippets/images by storing them in the database.
	 * @param imageFormat the format to use for the extracted image.
	 * @param filePath the filePath of the document to be processed.
	 * @param fileName the name of the file the snippets are stored under.
	 * @param pagesToExtract comma separated list of the page numbers to extract.
	 * @param workitemId the workitemid
	 * @param isNativeForm if false, the horizontal margins are removed from the images.
	 * @throws APException thrown if there is an error in accessing resource.
	 */
	protected void prepareAndStoreSnippets(String imageFormat, String filePath, String fileName,  String pagesToExtract, int workitemId, boolean isNativeForm) throws APException{
		
        PDDocument document = null;
		try {
	        document = PDDocument.load(filePath);
	        // 72 dpi is the PDF base unit; with a factor of 4 this renders at 288 dpi.
	        int resolution = Math.round(72f * IMAGE_SCALE_FACTOR);
	        
	        if (document == null) {
	            throw new APException("PDF document not found for file name: " + fileName);
	        } 
	        List<PDPage> pages = document.getDocumentCatalog().getAllPages();

	        // The page numbers are used as zero-based indexes into the page list.
	        String[] pageNums = pagesToExtract.split(",");
    
	        
	        for(String pageNum: pageNums){
	        	
	        	int pageIndex=0;
	        	try{
	        		// A value that does not parse is logged and falls back to index 0, so the
	        		// first page is rendered instead.
	        		pageIndex= Integer.parseInt(pageNum);
	        	}catch(NumberFormatException ex){
	                ExceptionLogger.log(ex, this.getClass(), "prepareAndStoreSnippets");
	        	}	        	
	            // An index past the page count throws IndexOutOfBoundsException, which is not
	            // caught by the IOException handler below.
	            PDPage page = pages.get(pageIndex);
	            if (page == null) {
	                throw new APException("Page not found in the pdf for page number: " + pageNum);
	            }
	            InputStream inputStream = null;
	            try {
	 				BufferedImage image = page.convertToImage(BufferedImage.TYPE_USHORT_565_RGB, resolution);
	 				
					// render images wider than 2500px again at a lower resolution
	 				if(image.getWidth() > 2500){
	 					// The resolution is scaled so the width drops to about 2500px; for
	 					// example, a 5000px render gives factor 0.5 and a second pass at 144 dpi.
	 					float factor = 1 / (image.getWidth()/2500F);
	 					float scaling = 72f * IMAGE_SCALE_FACTOR * factor;
	 					image = page.convertToImage(BufferedImage.TYPE_USHORT_565_RGB, (int) scaling);
	 				}
	 				if(!isNativeForm){
	 					image = fixElongatedImages(image);
	 				}
	 				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	 				final boolean status = ImageIO.write(image, imageFormat, outputStream);
	 				
					// ImageIO reports false when no writer exists for the format, and in that case
					// the page is skipped without an error.
					if (status) {
						inputStream = new ByteArrayInputStream(outputStream.toByteArray());
						insertSnippet(inputStream, workitemId, fileName, pageIndex);	
					}
				} catch (Exception e) {
					throw new APException(e);
				} finally {
					if (inputStream != null) {
							inputStream.close();
					}
				}
	        }	        
		} catch (IOException e) {
			throw new APException(e);
		} finally {
			try {
				if (document != null)
					document.close();
			} catch (IOException e) {
				throw new APException(e);
			}
		}

	}
	
	/**
	 * Returns the part of the given name after its last path separator.
	 * @param name the file name.
	 * @return the final segment of the name.
	 */
	private static String lastPathSegment(String name) {
		// A path separator at index -1 returns the whole name, because substring starts at 0.
		if (name == null) {
			return null;
		}
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(index + 1);
	}

	private BufferedImage fixElongatedImages(BufferedImage image){
		return new MarginRemover(image).removeHorizontalMargins();
	}
	
    /**
     * Insert a file attached image against a page.
     * @param input The input stream to be inserted to DB as LOB
     * @param workitemId the work item id
     * @param fileName the name of the file from which image is extracted.
     * @param pageNum the pageNum on the pdf which is extracted/converted to a image.
     * @throws APException If an error occurs.
     */
    protected void insertSnippet(InputStream input, int workitemId, String fileName, int pageNum)
                    throws APException {
        PreparedStatement pstmt = null;
        try {
            // Inserts a row with a one-byte placeholder image, then streams the real image into
            // that row through the LOB update keyed by the new id.
            Connection conn = this.dbResourceAgent.getConnection(true);
            IDCreator idCreator = new IDCreator(conn);
            Id id = new Id(idCreator.createId("snippetImageId"));
             pstmt = this.dbResourceAgent.getPreparedStatement(INSERT_SNIPPET_IMAGE_STATEMENT);
            pstmt.setInt(1, id.intValue());
            pstmt.setInt(2, workitemId);
            pstmt.setString(3, fileName);
            pstmt.setInt(4, pageNum);
            pstmt.setBytes(5, new byte[1]);
             pstmt.executeUpdate();
             DATABASE_AGENT.updateLOB(conn, "snippet_image", "page_image", new DatabaseKey(id, "snippet_image_id"), input,
                            2, null);
        } catch (SQLException sqlex) {
            LOGGER.logp(Level.SEVERE, CLASSNAME, "createWorkItemFileAttachment", LoggableStackTrace.getStackTrace(sqlex));
            throw new APException(sqlex);
        } catch (IOException ioEx) {
            LOGGER.logp(Level.SEVERE, CLASSNAME, "createWorkItemFileAttachment", LoggableStackTrace.getStackTrace(ioEx));
            throw new APException(ioEx);
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this);
        }
    }
    

    /**
     * Read a snippet based on the workitemid, filename, and pagenumber.
     */
    public void readSnippetImage(OutputStream outputStream, int workitemId, String fileName, int pageNum) throws APException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
        	this.dbResourceAgent.getConnection(true);
            pstmt = this.dbResourceAgent.getPreparedStatement(READ_SNIPPET_IMAGE_STATEMENT);
            pstmt.setInt(1, workitemId);
            pstmt.setString(2, fileName);
            pstmt.setInt(3, pageNum);
            rs = pstmt.executeQuery();
    		
    		if(rs.next()){
    			// copy the image LOB into the output stream
                try (InputStream dbInputStream = DATABASE_AGENT.getLOB(rs, 1, 2)) {
	            byte[] buffer = new byte[8192];
	            int bytesRead = 0;
	            while ((bytesRead = dbInputStream.read(buffer)) > 0) {
	                outputStream.write(buffer, 0, bytesRead);
	            }
                }
    		}           
        } catch (SQLException sqlex) {
            LOGGER.logp(Level.SEVERE, CLASSNAME, "createWorkItemFileAttachment", LoggableStackTrace.getStackTrace(sqlex));
            throw new APException(sqlex);
        } catch (IOException ioEx) {
            LOGGER.logp(Level.SEVERE, CLASSNAME, "createWorkItemFileAttachment", LoggableStackTrace.getStackTrace(ioEx));
            throw new APException(ioEx);
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this);
        }
    }

}
