/*
 * Holds one transfer-history record, plus the table and column names that DatabaseHandler uses to
 * create, write and read its SQLite table. The four-argument constructor stamps the current time
 * in milliseconds since the epoch. That value also serves as the row's primary key. The
 * five-argument constructor rebuilds a record from a stored row. ShareFragment reads the getters
 * to draw each history row.
 */
package com.cyvinix.sharefile.model;

import android.provider.BaseColumns;

import java.util.Date;

public class TransferHistory implements BaseColumns {

    public static final String TABLE = "transfer_history";
    public static final String COLUMN_TS = "timestamp";
    public static final String COLUMN_MODE = "mode";
    public static final String COLUMN_RECIPIENT = "recipient";
    public static final String COLUMN_TOTALFILES = "totalfiles";
    public static final String COLUMN_FILES = "files";

    /**
     * Milliseconds since the epoch; DatabaseHandler keys rows on it and ShareFragment turns it
     * into a displayed date.
     */
    private long timestamp;
    /**
     * No values are enforced here; ShareFragment gives meaning only to "S".
     */
    private String mode;
    private String recipient;
    /**
     * Kept as text, not a number, and shown as-is before the word "files".
     */
    private String totalFiles;
    private String files;

    public TransferHistory(String mode, String recipient, String files, String totalFiles) {
        this.timestamp = new Date().getTime();
        this.mode = mode;
        this.recipient = recipient;
        this.totalFiles = totalFiles;
        this.files = files;
    }

    /**
     * The argument order is files then totalFiles, the reverse of the field order; both
     * DatabaseHandler readers pass cursor columns in this order.
     */
    public TransferHistory(long timestamp, String mode, String recipient, String files, String totalFiles) {
        this.timestamp = timestamp;
        this.mode = mode;
        this.recipient = recipient;
        this.totalFiles = totalFiles;
        this.files = files;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(String totalFiles) {
        this.totalFiles = totalFiles;
    }

    public String getFiles() {
        return this.files;
    }

    public void setFiles(String files) {
        this.files = files;
    }

}
