// Stand-in for the host platform's com.quatator.security.http.SecureFileAttachmentInfo: a file posted by a user (or a file on disk).
package com.quatator.security.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

/**
 * One uploaded file: the posted item, or else the file at the path.
 */
public class SecureFileAttachmentInfo {

    private final FileItem item;
    private final String path;
    private final String fileName;
    private final long size;
    private final String contentType;

    public SecureFileAttachmentInfo(FileItem item, String path, String fileName, long size, String contentType) {
        this.item = item;
        this.path = path;
        this.fileName = fileName;
        this.size = size;
        this.contentType = contentType;
    }

    /** @return a new stream on the content */
    public InputStream getInputStream() throws IOException {
        return item != null ? item.getInputStream() : new FileInputStream(path);
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public long getSize() {
        return size;
    }

    /** Removes the temporary content of a posted item. */
    public void delete() {
        if (item != null) {
            item.delete();
        }
    }
}
