package com.dc.esb.bigfileprocess.ftp;

import com.dc.esb.bigfileprocess.Binding;

import java.util.concurrent.ExecutorService;

/**
 * Settings of one FTP server: where it is, who logs in, the remote and local folders and how
 * transfers behave. Timeouts and delays are kept as the text read from configuration, in seconds
 * except the split sending delay, which is in milliseconds.
 */
public class FTPBinding implements Binding {

    private static final long serialVersionUID = 1L;

    private String id;
    private String type = "ftp";
    /**
     * The charset of remote file names. Null sends names unconverted.
     */
    private String encoding;
    private String hostName;
    /**
     * The standard FTP control port.
     */
    private int port = 21;
    private String userName;
    private String password;
    /**
     * The folder downloads are written under, keeping the remote folder layout.
     */
    private String localPath;
    /**
     * May be a file or a folder. downLoad tells them apart by trying to change into it.
     */
    private String remotePath;
    /**
     * When false, an upload onto an existing remote file is refused.
     */
    private boolean cover;
    private String reconnectPeriod;
    /**
     * Null or blank timeouts leave the FTP library's defaults. Otherwise they are whole seconds,
     * and a non-number fails at connect.
     */
    private String defaultTimeout;
    private String connectTimeout;
    private String dataTimeout;
    private String transferDelay;
    private String spilitSendDelay;
    /**
     * Takes effect only when a pool is set with setServices; otherwise files download one at a
     * time.
     */
    private boolean useMultcast;
    /**
     * Pool that runs the per-file transfers when useMultcast is set; not part of the stored settings.
     */
    private transient ExecutorService services;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public String getReconnectPeriod() {
        return reconnectPeriod;
    }

    public void setReconnectPeriod(String reconnectPeriod) {
        this.reconnectPeriod = reconnectPeriod;
    }

    public String getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setDefaultTimeout(String defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    public String getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(String connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public String getDataTimeout() {
        return dataTimeout;
    }

    public void setDataTimeout(String dataTimeout) {
        this.dataTimeout = dataTimeout;
    }

    public String getTransferDelay() {
        return transferDelay;
    }

    public void setTransferDelay(String transferDelay) {
        this.transferDelay = transferDelay;
    }

    public String getSpilitSendDelay() {
        return spilitSendDelay;
    }

    public void setSpilitSendDelay(String spilitSendDelay) {
        this.spilitSendDelay = spilitSendDelay;
    }

    public boolean isUseMultcast() {
        return useMultcast;
    }

    public void setUseMultcast(boolean useMultcast) {
        this.useMultcast = useMultcast;
    }

    public ExecutorService getServices() {
        return services;
    }

    /**
     * The field is transient, so a deserialized binding has no pool and must be given one again.
     */
    public void setServices(ExecutorService services) {
        this.services = services;
    }
}
