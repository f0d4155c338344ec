/*
 * A mutable row describing one staged upload: request GUID, file name, content type, size, last
 * update time, status code and text, owner id and message. It is filled through setters and read
 * through getters. Its natural order is by last update time descending, so sorting a list of these
 * records puts the most recently updated upload first.
 */
package com.quatator.intkit.core.turnstile;

import java.sql.Timestamp;

/**
 * One row of the staged-upload list returned by TurnstileWorkflowManager.getList: a request and
 * the names of its files. Records sort newest first by last update time.
 */
public class TurnstileStagedRecord implements Comparable<TurnstileStagedRecord> {

    private String guid;
    private String fileName;
    private String contentType;
    /**
     * The size is an int, so it holds values only up to Integer.MAX_VALUE.
     */
    private int fileSize;
    private Timestamp lastUpdateTime;
    private int status;
    private String statusDesc;
    private int ownerId;
    private String message;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public Timestamp getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Timestamp lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(TurnstileStagedRecord other) {
        // Comparing the other record's time against this one reverses Timestamp's ascending order,
        // so a record updated at 10:05 sorts before one updated at 09:00. Both records need a
        // non-null last update time for the comparison to run.
        return other.lastUpdateTime.compareTo(lastUpdateTime);
    }
}
