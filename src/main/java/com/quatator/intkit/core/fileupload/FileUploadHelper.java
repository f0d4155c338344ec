/*
 * Each endpoint builds a fresh TurnstileWorkflowManager, resolves the caller's security profile
 * from the HTTP session, delegates one step of the upload-and-work-item flow, and returns a JSON
 * string. processRequest parses the multipart body, keeps the non-empty file parts and any GUID
 * form field, and uploads them under that request id. The delete and forms endpoints first go
 * through staged(), which throws when no staged response exists for the GUID and profile. The
 * work-item endpoints split the lobs parameter and join each record's own JSON into an array.
 */
package com.quatator.intkit.core.fileupload;

import com.quatator.domXML.RandomGUID;
import com.quatator.intkit.core.turnstile.TurnstileStagedRecord;
import com.quatator.intkit.core.turnstile.TurnstileWorkItemRecord;
import com.quatator.intkit.core.turnstile.TurnstileWorkflowManager;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jdom2.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default file upload helper: the forms upload to the turnstile gateway and the staged
 * responses, each request type done through TurnstileWorkflowManager. Replies are JSON.
 * Parameters: GUID (the request id), lobs (comma list of LOB codes), accountId.
 */
public class FileUploadHelper extends AbstractFileUploadHelper {

    /**
     * Sends the posted files (multipart) to the gateway as one request and queues it. The request
     * id is the GUID field when posted, else a new one.
     */
    @Override
    public String processRequest(HttpServletRequest request, HttpServletResponse response) throws APException {
        List<SecureFileAttachmentInfo> items = new ArrayList<SecureFileAttachmentInfo>();
        // The same manager both names each attachment and performs the upload.
        TurnstileWorkflowManager manager = new TurnstileWorkflowManager();
        String guid = null;
        try {
            // parseRequest consumes the whole body. A request that is not multipart fails here
            // with FileUploadException, which is wrapped below.
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                if (item.isFormField()) {
                    // If several GUID fields are posted, the last one read wins.
                    if (GUID.equals(item.getFieldName())) {
                        guid = item.getString();
                    }
                } else if (item.getName() != null && !item.getName().isEmpty()) {
                    // File parts with a null or empty name, as an empty file input sends, are
                    // skipped. Each kept attachment carries the FileItem, the manager's file name
                    // for it, its size and its declared content type.
                    items.add(new SecureFileAttachmentInfo(item, null, manager.getFileName(item), item.getSize(), item.getContentType()));
                }
            }
        } catch (FileUploadException e) {
            throw new APException(e);
        }
        // A post holding only form fields or empty file inputs is rejected before any id is
        // generated or anything is uploaded.
        if (items.isEmpty()) {
            throw new APException("No file posted");
        }
        // An empty GUID counts as absent, so it also gets a newly generated id.
        if (guid == null || guid.isEmpty()) {
            guid = RandomGUID.generateGUID();
        }
        manager.uploadForms(profile(request), guid, items);
        // For two files the reply carries message "success", the request id and files 2.
        return new JSONObject().put("message", "success").put("guid", guid).put("files", items.size()).toString();
    }

    @Override
    public String getStagedCount(HttpServletRequest request, HttpServletResponse response) throws APException {
        return new JSONObject().put("count", new TurnstileWorkflowManager().getCount(profile(request))).toString();
    }

    @Override
    public String getStagedList(HttpServletRequest request, HttpServletResponse response) throws APException {
        JSONArray list = new JSONArray();
        for (TurnstileStagedRecord record : new TurnstileWorkflowManager().getList(profile(request))) {
            // org.json drops a key whose value is null, so a null message is sent as "" to keep
            // the key present. A null lastUpdateTime becomes the text "null" through
            // String.valueOf.
            list.put(new JSONObject().put("guid", record.getGuid()).put("fileName", record.getFileName())
                    .put("contentType", record.getContentType()).put("fileSize", record.getFileSize())
                    .put("lastUpdateTime", String.valueOf(record.getLastUpdateTime())).put("status", record.getStatus())
                    .put("statusDesc", record.getStatusDesc()).put("ownerId", record.getOwnerId())
                    .put("message", record.getMessage() == null ? "" : record.getMessage()));
        }
        // With no staged records the reply is "[]".
        return list.toString();
    }

    /**
     * Deletes the files of a request of the user (and every file older than a day).
     */
    @Override
    public String deleteStagedItem(HttpServletRequest request, HttpServletResponse response) throws APException {
        TurnstileWorkflowManager manager = new TurnstileWorkflowManager();
        String guid = request.getParameter(GUID);
        // The staged check runs first, so an unknown GUID throws before anything is deleted.
        staged(manager, guid, request);
        manager.deleteFileAttachments(guid);
        return new JSONObject().put("message", "success").put("guid", guid).toString();
    }

    /**
     * The forms of a staged response: processed, not supported, and the pages not recognised.
     */
    @Override
    public String getFormsProcessed(HttpServletRequest request, HttpServletResponse response) throws APException {
        TurnstileWorkflowManager manager = new TurnstileWorkflowManager();
        Document doc = staged(manager, request.getParameter(GUID), request);
        // Each string key maps to a list of page numbers, which serialises as a JSON object of
        // arrays.
        Map<String, List<Integer>> notRecognized = manager.getFormsNotRecognized(doc);
        return new JSONObject().put("processed", manager.getFormsProcessed(doc))
                .put("notSupported", manager.getFormsNotSupported(doc))
                .put("notRecognized", notRecognized).toString();
    }

    @Override
    public String createWorkItems(HttpServletRequest request, HttpServletResponse response) throws APException {
        return toJSON(new TurnstileWorkflowManager().createWorkItemFromTurnstileResponse(profile(request),
                request.getParameter(GUID), lobs(request)));
    }

    @Override
    public String createWorkItemsAndAccount(HttpServletRequest request, HttpServletResponse response) throws APException {
        int accountId;
        try {
            // A missing accountId (parseInt(null)) or a non-numeric one both throw
            // NumberFormatException, which is rethrown as APException.
            accountId = Integer.parseInt(request.getParameter("accountId"));
        } catch (NumberFormatException e) {
            throw new APException(e);
        }
        return toJSON(new TurnstileWorkflowManager().createWorkItemWithAccount(profile(request),
                request.getParameter(GUID), lobs(request), accountId));
    }

    private static ISecurityProfile profile(HttpServletRequest request) {
        // getSession() creates a session when the request has none.
        return SecurityProfileManager.get().acquire(request.getSession());
    }

    /** @return the staged response of the user's request; an unknown request is an error */
    private static Document staged(TurnstileWorkflowManager manager, String guid, HttpServletRequest request) throws APException {
        // The lookup takes the caller's profile as well as the GUID.
        Document doc = manager.getTurnstileResponse(guid, profile(request));
        if (doc == null) {
            throw new APException("Upload not staged for request: " + guid);
        }
        return doc;
    }

    private static List<String> lobs(HttpServletRequest request) {
        String lobs = request.getParameter("lobs");
        // "AUTOB,CPKGE" gives two codes. Spaces are not trimmed, so "a, b" yields " b". Trailing
        // empty entries are dropped by split, and the returned list has a fixed size.
        return lobs == null || lobs.isEmpty() ? new ArrayList<String>() : Arrays.asList(lobs.split(","));
    }

    private static String toJSON(List<TurnstileWorkItemRecord> records) {
        StringBuilder json = new StringBuilder("[");
        for (TurnstileWorkItemRecord record : records) {
            // The buffer holds only "[" until the first record is appended, so every record except
            // the first gets a leading comma: two records give "[r1,r2]" and none gives "[]".
            json.append(json.length() > 1 ? "," : "").append(record.toJSON());
        }
        return json.append(']').toString();
    }
}
