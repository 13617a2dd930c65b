/*
 * Carries one file passed through an FTP task queue: its path, name, server id and store mode,
 * plus an end flag that only the deprecated boolean constructor can set.
 */
package com.dc.esb.container.protocol.ftp.task;

public class QData {
    private String filePath;
    private String fileName;
    private String serverId;
    /**
     * Defaults to false; there is no setter, so only the deprecated constructor changes it.
     */
    private boolean endTag = false;
    private String storeMode;
    
    public boolean isEndTag() {
        return endTag;
    }
    @Deprecated
    public QData(boolean endTag) {
        this.endTag = endTag;
    }
    public QData(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }
    /**
     * The serviceID argument is stored as serverId.
     */
    public QData(String filePath, String fileName, String serviceID) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.serverId = serviceID;
    }
    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    @Override
    public String toString() {
        // storeMode and endTag are left out of this text.
        return "QData [filePath=" + filePath + ", fileName=" + fileName + ", ServerId=" + serverId + "]";
    }
    public String getServerId() {
        return serverId;
    }
    public void setServerId(String toServerId) {
        this.serverId = toServerId;
    }
    public String getStoreMode() {
        return storeMode;
    }
    public void setStoreMode(String storeMode) {
        this.storeMode = storeMode;
    }
    
}
