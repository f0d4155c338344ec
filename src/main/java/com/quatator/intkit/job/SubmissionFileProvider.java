/*
 * Copies the stored files of one work item from two database tables into a cache directory, and
 * wraps each copy as an attachment that reads from that file. createAttachments stores the work
 * item id and runs the assistant-file query, then the attachment query, adding one attachment per
 * row to a single list. Each row's data is written to a file named "WI", then the id, then the
 * stored file name. deleteCacheFiles closes the attachments' streams and removes their files from
 * the cache. It also runs when creation fails. The cache directory must be set before the first
 * call, and the work item id must not change between creating and deleting, since both build file
 * names from it.
 */
package com.quatator.intkit.job;

import com.quatator.cache.CacheDirectory;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.fileattachment.Attachment;
import com.quatator.fileattachment.IAttachment;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubmissionFileProvider extends BaseDBProvider {

	protected static final Logger LOGGER = LoggingManager.getLogger(SubmissionFileProvider.class.getPackage().getName());

	/**
	 * Both queries return the same five columns in the same order: name, type, author, time and
	 * image. createAttachment reads them by position, so that order must be kept.
	 */
	private static final String SELECT_WORKITEM_ASS_FILES = DatabaseAgent.databaseNormalizeSQLStatement("SELECT  "
			+ "file_name, file_type, entered_by, creation_time, file_image " + "FROM ${db_table_prefix}work_item_assistant_file_att "
			+ "WHERE work_item_id = ? ");

	private static final String SELECT_WORKITEM_FILES = DatabaseAgent.databaseNormalizeSQLStatement("SELECT  " + "fileName, documentType, last_update_by, last_update, fileImage "
			+ "FROM ${db_table_prefix}fileAttachment " + "WHERE work_item_id = ? ");

	private static final Map<String, String> MIME_TYPES = initializeMIMETypes();

	private static Map<String, String> initializeMIMETypes() {
		Map<String, String> initialMimeTypes = new HashMap<String, String>();
		initialMimeTypes.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); // Microsoft Office Excel Spreadsheet file
		initialMimeTypes.put(".xls", "application/vnd.ms-excel");
		initialMimeTypes.put(".csv", "application/vnd.ms-excel");
		initialMimeTypes.put(".zip", "application/zip");
		initialMimeTypes.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"); // Microsoft Office Word file
		initialMimeTypes.put(".doc", "application/msword");
		initialMimeTypes.put(".txt", "text/plain");
		initialMimeTypes.put(".xml", "text/xml");
		initialMimeTypes.put(".pdf", "application/pdf"); // Adobe PDF file
		initialMimeTypes.put(".tiff", "application/tiff");
		initialMimeTypes.put(".tif", "application/tif");
		initialMimeTypes.put(".jpg", "image/jpg");
		initialMimeTypes.put(".jpeg", "image/jpeg");
		initialMimeTypes.put(".pjpeg", "image/pjpeg");
		initialMimeTypes.put(".png", "image/png");
		initialMimeTypes.put(".gif", "image/gif");
		return initialMimeTypes;
	}

	/**
	 * The extension is taken from the last dot and lower-cased, so "a.PDF" gives
	 * "application/pdf". A name without a dot gives "", and an extension not in the map gives
	 * null.
	 */
	private static String getMIMEType(String fileName) {
		int extensionPos = fileName.lastIndexOf('.');
		String fileType = "";
		if (extensionPos > -1) {
			String extension = fileName.substring(extensionPos).toLowerCase();
			fileType = MIME_TYPES.get(extension);
		}
		return fileType;

	}

	/**
	 * Simple implementation of a FileFilter that accepts only files whose names are in the given set.
	 */
	private static class WorkItemFileFilter implements FileFilter {

		private Set<String> fileNames;

		public WorkItemFileFilter() {
			super();
		}

		@Override
		public boolean accept(File file) {
			String fileName = file.getName();
			// Only exact names match, so for work item 42 "WI42report.pdf" is accepted and
			// "report.pdf" is not.
			return fileNames.contains(fileName);
		}

		/**
		 * @param fileNames the fileNames to set
		 */
		public void setFileNames(Set<String> fileNames) {
			this.fileNames = fileNames;
		}

	}

	private CacheDirectory cacheDirectory;
	private Id workItemId;

	/**
	 * Create attachments for the given workItemId.
	 * 
	 * @param workItemId
	 * @return a list of file attachments
	 * @throws APException
	 * @throws IOException
	 */
	public List<IAttachment> createAttachments(Id workItemId) throws IOException, APException {
		// Set first, because createAttachment and deleteCacheFiles both build cache file names
		// from this id.
		setWorkItemId(workItemId);
		List<IAttachment> attachments = new ArrayList<IAttachment>();
		LOGGER.info("Creating file attachement");
		try {
			// The assistant files come first in the list, followed by the attachments, all from
			// the same work item id.
			createAttachments(attachments, SELECT_WORKITEM_ASS_FILES);
			createAttachments(attachments, SELECT_WORKITEM_FILES);
			LOGGER.info("Number of file attachements created: " + attachments.size());
		} catch (IOException | APException | RuntimeException e) {
			// The attachments made before the failure are closed and their cache files deleted.
			deleteCacheFiles(attachments);
			throw e;
		} finally {
			// The connection is closed whether or not both queries succeed.
			close();
		}
		return attachments;
	}

	private void createAttachments(List<IAttachment> attachments, String selectStatement) throws APException, IOException {
		try {
			this.dbResourceAgent.getConnection(false);
			PreparedStatement pstmt = this.dbResourceAgent.getPreparedStatement(selectStatement);
			// The id is bound as an int into the single parameter of either query.
			pstmt.setInt(1, getWorkItemId().intValue());
			ResultSet rs = this.dbResourceAgent.executeQuery(pstmt);
			while (rs.next()) {
				attachments.add(createAttachment(rs, getCacheDirectory()));
			}

		} catch (SQLException ex) {
			LOGGER.log(Level.SEVERE, "SQL error", ex);
			throw APException.create(ex);
		}
	}

	private IAttachment createAttachment(ResultSet resultSet, CacheDirectory cacheDirectory) throws IOException, SQLException {
		String fileName = resultSet.getString(1);
		// For work item 42 and file name "report.pdf", this gives "WI42report.pdf" inside the
		// cache directory.
		String filePath = "WI" + getWorkItemId().toString() + fileName;
		File file = new File(cacheDirectory.getDirectory(), filePath);
		File baseDir = new File(cacheDirectory.getDirectory(), ".").getCanonicalFile();
		// The separator is appended so that a sibling directory whose name begins with the cache
		// directory's name does not pass. A stored name such as "/../../x" gives "WI42/../../x",
		// which resolves outside the directory, so an IOException is thrown.
		if (!file.getCanonicalPath().startsWith(baseDir.getPath() + File.separator)) {
			throw new IOException("Attachment file name resolves outside of the cache directory: " + fileName);
		}
		InputStream dbInputStream = null;
		OutputStream out = null;
		try {
			// The data comes from the fifth column, the file image in both queries.
			dbInputStream = this.databaseAgent.getLOB(resultSet, 5, 2);
			// A cache file of the same name made for an earlier attachment is unlinked first, so
			// the open stream of that attachment keeps reading its own content.
			file.delete();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			while ((bytesRead = dbInputStream.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} catch (IOException ioex) {
			LOGGER.log(Level.SEVERE, "SQL error", ioex);
			throw ioex;
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (null != dbInputStream) {
				try {
					dbInputStream.close();
				} catch (IOException e) {
				}
			}
		}
		// The file is reopened for reading after it is written. The open stream belongs to the
		// attachment until deleteCacheFiles closes it.
		Attachment attachment = new Attachment(new FileInputStream(new File(cacheDirectory.getDirectory(), filePath)));
		attachment.setName(fileName);
		attachment.setDocumentType(resultSet.getString(2));
		attachment.setContentType(getMIMEType(fileName));
		attachment.setAuthor(resultSet.getString(3));
		Calendar dateModified = Calendar.getInstance();
		// creation_time / last_update is read with its date and time. A null column would throw here.
		dateModified.setTimeInMillis(resultSet.getTimestamp(4).getTime());
		attachment.setDateModified(dateModified);
		return attachment;
	}

	/**
	 * Delete files in the cache directory from the given list of attachments
	 * 
	 * @param attachments
	 * 
	 */
	public void deleteCacheFiles(List<IAttachment> attachments) {
		Set<String> fileNames = new HashSet<String>();
		// For a null or empty list nothing is closed and the cache directory is not touched.
		if ((null != attachments) && (attachments.size() > 0)) {
			try {
				for (IAttachment attachment : attachments) {
					InputStream stream = attachment.getInputStream();
					// The name must be built exactly as in createAttachment, or the filter will
					// not select the file.
					fileNames.add("WI" + getWorkItemId().toString() + attachment.getName());
					if (null != stream) {
						stream.close();
					}
				}
			} catch (IOException ioException) {
			} // Ignore
			WorkItemFileFilter filter = new WorkItemFileFilter();
			filter.setFileNames(fileNames);
			// The filter selects only the files of the given attachments, so other files in the
			// cache directory are not selected.
			this.cacheDirectory.clear(filter);
		}
	}

	/**
	 * @param cacheDirectory
	 *            the cacheDirectory to set
	 */
	public void setCacheDirectory(CacheDirectory cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	/**
	 * @return the cacheDirectory
	 */
	public CacheDirectory getCacheDirectory() {
		return cacheDirectory;
	}

	/**
	 * @param workItemId
	 *            the workItemId to set
	 */
	public void setWorkItemId(Id workItemId) {
		this.workItemId = workItemId;
	}

	/**
	 * @return the workItemId
	 */
	public Id getWorkItemId() {
		return workItemId;
	}

}
