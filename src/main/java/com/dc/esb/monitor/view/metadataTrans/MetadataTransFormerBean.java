/*
 * Form object for one metadata transformation configuration. It holds the channel, service, group,
 * service system, configuration text, type and message type as strings, along with the metadata
 * files generated from them. It turns itself into a MetadataConfig for the service layer and
 * checks its required fields before generation.
 */
package com.dc.esb.monitor.view.metadataTrans;

import com.dc.esb.monitor.impls.beans.MetadataConfig;
import com.dc.esb.monitor.impls.beans.MetadataFile;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;

import java.util.List;

public class MetadataTransFormerBean extends DataObject {
    /**
     * Blank for a new object; when the object is flagged new, MetadataTransformerMng.generator
     * fills it with a random UUID before any files are built, so each generated file carries it.
     */
    private String configId;
    /**
     * MetadataTransformerMng.fillFiles compares this case-insensitively with COMMON, IN and OUT;
     * any other value, including null, yields no files.
     */
    private String type;
    private String groupName;
    private String channel;
    private String service;
    private String serviceSystem;
    private String metadataConfig;
    private String messageType;

    /**
     * Replaced as a whole by fillFiles on each generation; it is not merged with earlier files.
     */
    private List<MetadataFile> metadataFiles;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }


    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServiceSystem() {
        return serviceSystem;
    }

    public void setServiceSystem(String serviceSystem) {
        this.serviceSystem = serviceSystem;
    }

    public String getMetadataConfig() {
        return metadataConfig;
    }

    public void setMetadataConfig(String metadataConfig) {
        this.metadataConfig = metadataConfig;
    }

    public List<MetadataFile> getMetadataFiles() {
        return metadataFiles;
    }

    public void setMetadataFiles(List<MetadataFile> metadataFiles) {
        this.metadataFiles = metadataFiles;
    }

    /**
     * Copies every field one to one into a fresh MetadataConfig, the form the service calls take;
     * the file list is passed through with the same reference this bean holds.
     */
    public MetadataConfig toMetadataConfig() {
        MetadataConfig config = new MetadataConfig();
        config.setChannel(channel);
        config.setType(type);
        config.setConfigId(configId);
        config.setGroupName(groupName);
        config.setMetadataConfig(metadataConfig);
        config.setMetadataFiles(metadataFiles);
        config.setService(service);
        config.setMessageType(messageType);
        config.setServiceSystem(serviceSystem);

        return config;
    }

    /**
     * Checks in a fixed order (channel, service, group, service system, configuration text) and
     * returns the message for the first blank one. For example, with channel set and both service
     * and group blank, only the service message comes back. Type and message type are not checked,
     * and null means the object is valid.
     */
    public String validate() {
        if (Util.isNull(channel))
            return "没有填写[渠道]";
        if (Util.isNull(service))
            return "没有填写[服务]";
        if (Util.isNull(groupName))
            return "没有填写[分组]";
        if (Util.isNull(serviceSystem))
            return "没有填写[服务系统]";
        if (Util.isNull(metadataConfig))
            return "没有填写[配置信息]";

        return null;
    }
}
