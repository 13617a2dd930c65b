package com.dc.esb.filetransfer.config;

import com.dc.esb.filetransfer.TimePolicy;

/**
 * Settings for one automatic transfer task. Flags such as isSplit, notifySys and isSaveToFile are
 * held as strings and passed unchanged into the request data object.
 */
public class AutoTransferConfig {
    private String name;
    private TimePolicy timePolicy;
    private String isSplit;//是否拆分
    private String fileMatchImpl;
    private String matchRule;
    private String splitProcessor;
    private String transfer;
    /**
     * Defaults to "false" when the configuration does not set it.
     */
    private String notifySys = "false";
    private String channelId;
    private String serverId;
    private String systemId;
    /**
     * Defaults to 0. Note that the setter is named setStoreMode, not setMode.
     */
    private int mode = 0;
    /**
     * Defaults to "true".
     */
    private String isSaveToFile="true";
    private String endDo;
    private String splitTag;
    private String remotePath;
    private String localPath;
    private String encoding ;
    private String hostName;
    private String port;
    private String userName;
    private String password;
    private String destPath;

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name 要设置的 name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return timePolicy
     */
    public TimePolicy getTimePolicy() {
        return timePolicy;
    }

    /**
     * @param timePolicy 要设置的 timePolicy
     */
    public void setTimePolicy(TimePolicy timePolicy) {
        this.timePolicy = timePolicy;
    }

    /**
     * @return isSplit
     */
    public String isSplit() {
        // Returns the raw string, not a boolean, despite the is-prefix.
        return isSplit;
    }

    /**
     * @param isSplit 要设置的 isSplit
     */
    public void setSplit(String isSplit) {
        this.isSplit = isSplit;
    }

    /**
     * @return fileMatchImpl
     */
    public String getFileMatchImpl() {
        return fileMatchImpl;
    }

    /**
     * @param fileMatchImpl 要设置的 fileMatchImpl
     */
    public void setFileMatchImpl(String fileMatchImpl) {
        this.fileMatchImpl = fileMatchImpl;
    }

    /**
     * @return splitProcessor
     */
    public String getSplitProcessor() {
        return splitProcessor;
    }

    /**
     * @param splitProcessor 要设置的 splitProcessor
     */
    public void setSplitProcessor(String splitProcessor) {
        this.splitProcessor = splitProcessor;
    }

    /**
     * @return notifySys
     */
    public String getNotifySys() {
        return notifySys;
    }

    /**
     * @param notifySys 要设置的 notifySys
     */
    public void setNotifySys(String notifySys) {
        this.notifySys = notifySys;
    }

    /**
     * @return channelId
     */
    public String getChannelId() {
        return channelId;
    }

    /**
     * @param channelId 要设置的 channelId
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * @return serverId
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * @param serverId 要设置的 serverId
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * @return systemId
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * @param systemId 要设置的 systemId
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * @return mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * @param mode 要设置的 mode
     */
    public void setStoreMode(int mode) {
        // The setter name differs from the getter (getMode), which matters for anything that binds
        // properties by name.
        this.mode = mode;
    }

    /**
     * @return isSaveToFile
     */
    public String getSaveToFile() {
        return isSaveToFile;
    }

    /**
     * @param isSaveToFile 要设置的 isSaveToFile
     */
    public void setSaveToFile(String isSaveToFile) {
        this.isSaveToFile = isSaveToFile;
    }

    /**
     * @return endDo
     */
    public String getEndDo() {
        return endDo;
    }

    /**
     * @param endDo 要设置的 endDo
     */
    public void setEndDo(String endDo) {
        this.endDo = endDo;
    }

    /**
     * @param transfer 要设置的 transfer
     */
    public void setTransfer(String transfer) {
        this.transfer = transfer;
    }

    /**
     * @return transfer
     */
    public String getTransfer() {
        return transfer;
    }


	/**
	 * @param splitTag 要设置的 splitTag
	 */
	public void setSplitTag(String splitTag) {
		this.splitTag = splitTag;
	}

	/**
	 * @return splitTag
	 */
	public String getSplitTag() {
		return splitTag;
	}


	/**
	 * @param matchRule 要设置的 matchRule
	 */
	public void setMatchRule(String matchRule) {
		this.matchRule = matchRule;
	}

	/**
	 * @return matchRule
	 */
	public String getMatchRule() {
		return matchRule;
	}

	/**
	 * @return remotePath
	 */
	public String getRemotePath() {
		return remotePath;
	}

	/**
	 * @param remotePath 要设置的 remotePath
	 */
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	/**
	 * @param localPath 要设置的 localPath
	 */
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * @return localPath
	 */
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * @return encoding
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @param encoding 要设置的 encoding
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @return hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName 要设置的 hostName
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * @param port 要设置的 port
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * @return userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName 要设置的 userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password 要设置的 password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @param destPath 要设置的 destPath
	 */
	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	/**
	 * @return destPath
	 */
	public String getDestPath() {
		return destPath;
	}
    
}
