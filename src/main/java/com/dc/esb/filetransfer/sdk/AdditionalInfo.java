/*
 * Holds the metadata sent to the platform along with a transferred file, and keeps it twice: in
 * typed fields for the getters, and as lowercase keys in one Properties object that toXML and
 * getAllConfigInfo expose. Each setter writes both the field and its key, so the Properties object
 * is what the platform actually receives. The constructor seeds the keys for the destination
 * server, channel, service and system, plus defaults. Callers such as FileSenderClient add the
 * file name and path before sending.
 */
package com.dc.esb.filetransfer.sdk;

import com.dc.esb.filetransfer.sdk.util.MsgPackageTool;

import java.util.Properties;

/**
 * 用来定义在传送文件的时候同时传递同样文件的一些附加信息 
 * 
 */
public class AdditionalInfo {
	/**
	 * Every key stored here ends up in the XML. Properties rejects null values, so passing null to
	 * the constructor or to any setter throws NullPointerException.
	 */
	private Properties configInfo = new Properties();
	private String desHost;
	private String desPort;
	private String desUserName;
	private String desPassword;
	private String desEncoding;
	private String fileName;
	private String filePath;
	private boolean isSplit;
	private String splitClass;
	private String transferClass;
	private String splitTag;
	private boolean notifySys = false;
	private String endDo;
	private String channelId;
	private String serverId;
	private String systemId;
	private boolean isSaveToFile;
	
	/**
	 * 生成一个消息附加信息对象
	 * 
	 * @param desHost
	 *            ：目标系统FTP服务器IP
	 * @param desPort
	 *            ：目标系统FTP服务器端口
	 * @param desUserName
	 *            ：目标系统FTP服务器用户名
	 * @param desPassword
	 *            ：目标系统FTP服务器密码
	 * @param channelId
	 *            ：调度文件传送服务的渠道名称
	 * @param serverId
	 *            ：调度文件传送服务的服务条目解决
	 * @param systemId
	 *            ：调度文件传送服务的SYSTEMID
	 */
	public AdditionalInfo(String desHost, int desPort, String desUserName,String desPassword,
			String channelId, String serverId, String systemId) {
		// Only configInfo is filled here, not the fields. So getDesHost, getChannelId and similar
		// getters return null until their setter is called, and getEndDo returns null even though
		// the enddo key already holds delete.
		configInfo.setProperty("host", desHost);
		// The int port is stored as text, e.g. 21 becomes "21"; setDesPort takes a String instead.
		configInfo.setProperty("port", String.valueOf(desPort));
		configInfo.setProperty("username", desUserName);
		configInfo.setProperty("password", desPassword);
		configInfo.setProperty("enddo", "delete");
		configInfo.setProperty("channelid", channelId);
		configInfo.setProperty("serverid", serverId);
		configInfo.setProperty("systemid", systemId);
		configInfo.setProperty("issplit", String.valueOf(false));		
	}

	/**
	 * 获取文件名
	 * 
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Protected, so only same-package senders and subclasses can set it; the senders pass the
	 * local file's name.
	 */
	protected void setFileName(String fileName) {
		configInfo.setProperty("filename", fileName);
		this.fileName = fileName;
	}

	/**
	 * 获取本地文件在FTP服务器上的路径
	 * 
	 * @return
	 */
	public String getFilePath() {
		return filePath;
	}
	
	/**
	 * Shares the filePath field with setFilePath but writes the destpath key. getFilePath returns
	 * whichever of the two ran last, while both keys may stay in the XML.
	 */
	public void setDestFilePath(String filePath){
		configInfo.setProperty("destpath", filePath);
		this.filePath = filePath;
	}
	
	/**
	 * 设置本地文件在FTP服务器上的路径
	 * 
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		configInfo.setProperty("remotepath", filePath);
		this.filePath = filePath;
	}

	/**
	 * 是否需要分包操作
	 * 
	 * @return
	 */
	public boolean isSplit() {
		return isSplit;
	}

	/**
	 * 设置是否需要分包操作
	 * 
	 * @param isSplit
	 */
	public void setSplit(boolean isSplit) {
		// Stored as the text true or false; the constructor presets false.
		configInfo.setProperty("issplit", String.valueOf(isSplit));
		this.isSplit = isSplit;
	}

	/**
	 * 获取分包标志
	 * 
	 * @return
	 */
	public String getSplitTag() {
		return splitTag;
	}

	/**
	 * 设置分包标志
	 * 
	 * @param splitTag
	 */
	public void setSplitTag(String splitTag) {
		configInfo.setProperty("splittag", splitTag);
		this.splitTag = splitTag;
	}

	/**
	 * 是否需要通知应用相应的事件
	 * 
	 * @return
	 */
	public boolean isNotifySys() {
		return notifySys;
	}

	/**
	 * 设置是否需要通知应用方
	 * 
	 * @param notifySys
	 */
	public void setNotifySys(boolean notifySys) {
		configInfo.setProperty("isnotifysys", String.valueOf(notifySys));
		this.notifySys = notifySys;
	}

	/**
	 * 文件传送完成后对文件的处理方式，默认为delete，删除传送完成 的文件
	 * 
	 * @return
	 */
	public String getEndDo() {
		return endDo;
	}

	/**
	 * 设置文件传送完成后对文件的处理方式，默认为delete，删除传送完成的文件
	 * 
	 * @param endDo
	 */
	public void setEndDo(String endDo) {
		configInfo.setProperty("enddo", endDo);
		this.endDo = endDo;
	}

	/**
	 * 获取平台的渠道名称
	 * 
	 * @return
	 */
	public String getChannelId() {
		return channelId;
	}

	/**
	 * 设置平台的渠道名称
	 * 
	 * @param channelId
	 */
	public void setChannelId(String channelId) {
		configInfo.setProperty("channelid", channelId);
		this.channelId = channelId;
	}

	/**
	 * 获取平台的服务条目
	 * 
	 * @return
	 */
	public String getServerId() {
		return serverId;
	}

	/**
	 * 设置平台的服务条目
	 * 
	 * @param serverId
	 */
	public void setServerId(String serverId) {
		configInfo.setProperty("serverid", serverId);
		this.serverId = serverId;
	}

	/**
	 * 获取SYSTEMID
	 * 
	 * @return
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * 设置SYSTEMID
	 * 
	 * @param systemId
	 */
	public void setSystemId(String systemId) {
		configInfo.setProperty("systemid", systemId);
		this.systemId = systemId;
	}

	public String getSplitClass() {
		return splitClass;
	}

	/**
	 * 启用客户定义的分包处理类，如果系统配置文件中没有配置分包处理类，
	 * 该配置将覆盖是默认分包处理
	 * 
	 * @param splitClass
	 */
	public void setSplitClass(String splitClass) {
		// Stored under the splitprocessor key, not under a key that matches the method name.
		configInfo.setProperty("splitprocessor", splitClass);
		this.splitClass = splitClass;
	}
	
	public String getTransferClass() {
		return transferClass;
	}

	public void setTransferClass(String transferClass) {
		// SFTPFileSenderClient sets this to default before sending.
		configInfo.setProperty("transferclass", transferClass);
		this.transferClass = transferClass;
	}

	public boolean isSaveToFile() {
		return isSaveToFile;
	}

	/**
	 * 设置是否入文件
	 * 
	 * @param isSaveToFile
	 */
	public void setSaveToFile(boolean isSaveToFile) {
		configInfo.setProperty("savetofile", String.valueOf(isSaveToFile));
		this.isSaveToFile = isSaveToFile;
	}

	/**
	 * Returns the live Properties object, so changes made through it also change what toXML
	 * produces.
	 */
	public Properties getAllConfigInfo() {
		return configInfo;
	}

	public void addExtendedAttr(String attrName, String attrValue) {
		// Any key is accepted, including the standard ones, so a name such as enddo overwrites the
		// value set by its setter.
		this.configInfo.setProperty(attrName, attrValue);
	}

	public String getDesHost() {
		return desHost;
	}

	public void setDesHost(String desHost) {
		configInfo.setProperty("host", desHost);
		this.desHost = desHost;
	}

	public String getDesPort() {
		return desPort;
	}

	public void setDesPort(String desPort) {
		configInfo.setProperty("port", desPort);
		this.desPort = desPort;
	}

	public String getDesUserName() {
		return desUserName;
	}

	public void setDesUserName(String desUserName) {
		configInfo.setProperty("username", desUserName);
		this.desUserName = desUserName;
	}

	public String getDesPassword() {
		return desPassword;
	}

	public void setDesPassword(String desPassword) {
		configInfo.setProperty("password", desPassword);
		this.desPassword = desPassword;
	}

	public String getDesEncoding() {
		return desEncoding;
	}

	public void setDesEncoding(String desEncoding) {
		configInfo.setProperty("encoding", desEncoding);
		this.desEncoding = desEncoding;
	}
	
	public String toXML(){
		// Produces the same XML that the synchronous FTP sender builds by calling MsgPackageTool
		// on getAllConfigInfo directly.
		return MsgPackageTool.propertiesToXML(getAllConfigInfo());
	}

	
}
