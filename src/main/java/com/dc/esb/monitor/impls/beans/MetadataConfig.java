package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.metadataTrans.MetadataTransFormerBean;

import java.util.List;

/**
 * One metadata configuration with its files, keyed by configId, as the view's
 * MetadataTransFormerBean shows it.
 */
public class MetadataConfig {

	private List<MetadataFile> metadataFiles;
	private String channel;
	private String type;
	private String configId;
	private String groupName;
	private String metadataConfig;
	private String service;
	private String messageType;
	private String serviceSystem;

	public List<MetadataFile> getMetadataFiles() {
		return metadataFiles;
	}

	public void setMetadataFiles(List<MetadataFile> metadataFiles) {
		this.metadataFiles = metadataFiles;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getMetadataConfig() {
		return metadataConfig;
	}

	public void setMetadataConfig(String metadataConfig) {
		this.metadataConfig = metadataConfig;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getServiceSystem() {
		return serviceSystem;
	}

	public void setServiceSystem(String serviceSystem) {
		this.serviceSystem = serviceSystem;
	}
	/**
	 * The list of metadataFiles is passed by reference, so the bean and this object share it.
	 */
	public MetadataTransFormerBean toMetadataTransFormerBean() {
		MetadataTransFormerBean bean = new MetadataTransFormerBean();
		bean.setChannel(channel);
		bean.setType(type);
		bean.setConfigId(configId);
		// configId also serves as the bean's ID, so the view identifies a row by its configuration
		// id.
		bean.setID(configId);
		bean.setGroupName(groupName);
		bean.setMetadataConfig(metadataConfig);
		bean.setMetadataFiles(metadataFiles);
		bean.setService(service);
		bean.setMessageType(messageType);
		bean.setServiceSystem(serviceSystem);
		return bean;
	}
}
