package com.dc.esb.monitor.view.fileTransformMng.fileTransform;

import com.dc.esb.monitor.view.monitor.DataBean;

import java.util.Date;

/**
 * A file-transfer task of the console (row of the FTP transform table): when it first runs and
 * its period, the server to reach, where the files go, how they are split and matched, and whom
 * to notify. valueCopy hands the whole task to the bean that is saved or sent to the nodes.
 */
public class FileTransformDataBean extends DataBean {
	private Date firstTime;
	private String period;
	private String status;
	private String hostName;
	/**
	 * 0 until set, and no range is checked here.
	 */
	private int port;
	private String userName;
	private String password;
	private String destPath;
	/**
	 * split, notifySys and saveToFile all default to false.
	 */
	private boolean split;
	private String splitProcessor;
	private String splitTag;
	private String matchRule;
	private String fileMatchImpl;
	private String transfer;
	private String channelId;
	private String serverId;
	private boolean notifySys;
	private String systemId;
	private String endDo;
	private boolean saveToFile;
	private String localPath;
	private String remotePath;

	public Date getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(Date firstTime) {
		this.firstTime = firstTime;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public boolean isSplit() {
		return split;
	}

	public void setSplit(boolean split) {
		this.split = split;
	}

	public String getSplitProcessor() {
		return splitProcessor;
	}

	public void setSplitProcessor(String splitProcessor) {
		this.splitProcessor = splitProcessor;
	}

	public String getSplitTag() {
		return splitTag;
	}

	public void setSplitTag(String splitTag) {
		this.splitTag = splitTag;
	}

	public String getMatchRule() {
		return matchRule;
	}

	public void setMatchRule(String matchRule) {
		this.matchRule = matchRule;
	}

	public String getFileMatchImpl() {
		return fileMatchImpl;
	}

	public void setFileMatchImpl(String fileMatchImpl) {
		this.fileMatchImpl = fileMatchImpl;
	}

	public String getTransfer() {
		return transfer;
	}

	public void setTransfer(String transfer) {
		this.transfer = transfer;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public boolean isNotifySys() {
		return notifySys;
	}

	public void setNotifySys(boolean notifySys) {
		this.notifySys = notifySys;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getEndDo() {
		return endDo;
	}

	public void setEndDo(String endDo) {
		this.endDo = endDo;
	}

	public boolean isSaveToFile() {
		return saveToFile;
	}

	public void setSaveToFile(boolean saveToFile) {
		this.saveToFile = saveToFile;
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

	/**
	 * Overwrites every field of bean with this task's values. A field added to this class must
	 * also be copied here, or copies will lose it.
	 */
	public void valueCopy(FileTransformDataBean bean) {
		// The inherited fields go first. Name and description are set again afterwards, so they
		// match this task whatever the superclass copies.
		super.valueCopy(bean);
		bean.setName(getName());
		bean.setDescription(getDescription());
		// The Date is shared, not cloned, so changing it in place changes both tasks.
		bean.firstTime = firstTime;
		bean.period = period;
		bean.status = status;
		bean.hostName = hostName;
		bean.port = port;
		bean.userName = userName;
		bean.password = password;
		bean.destPath = destPath;
		bean.split = split;
		bean.splitProcessor = splitProcessor;
		bean.splitTag = splitTag;
		bean.matchRule = matchRule;
		bean.fileMatchImpl = fileMatchImpl;
		bean.transfer = transfer;
		bean.channelId = channelId;
		bean.serverId = serverId;
		bean.notifySys = notifySys;
		bean.systemId = systemId;
		bean.endDo = endDo;
		bean.saveToFile = saveToFile;
		bean.localPath = localPath;
		bean.remotePath = remotePath;
	}
}
