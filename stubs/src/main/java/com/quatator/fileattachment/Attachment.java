// Stand-in for the host platform's com.quatator.fileattachment.Attachment: a plain attachment holder.
package com.quatator.fileattachment;

import java.io.InputStream;
import java.util.Calendar;

/**
 * Holds an attachment's stream and fields.
 */
public class Attachment implements IAttachment {

    private final InputStream inputStream;

    private String name;

    private String documentType;

    private String contentType;

    private String author;

    private Calendar dateModified;

    private int size;

    public Attachment(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Calendar getDateModified() {
        return dateModified;
    }

    public void setDateModified(Calendar dateModified) {
        this.dateModified = dateModified;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
