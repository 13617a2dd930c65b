/*
 * Shared keys and identifiers for module import. CONSTANT_XML, CONSTANT_JAR and the zip keys name
 * entries in an import request's byte map, and CONSTANT_ADD and CONSTANT_DEL are the command
 * values the parsers compare against. The COMPONENT_TYPE_* strings name the kinds of component
 * that can be imported. IMPORTORDER lists those types in processing order: database resources and
 * service definitions come first, then metadata, base services and protocols, and the flow-control
 * and MDT types come last.
 */
package com.dc.esb.monitor.view.importModule.bean;

public interface ImportConstants {
    /**
     * Owner value that AdapterFlowParser puts on flow-level parameters; it has the same text as
     * COMPONENT_TYPE_COMMON.
     */
    String CONSTANT_ADAPTERFLOW_SCOPE_COMMON = "common";
    /**
     * Service id whose rule AdapterFlowParser stores as the journal classification instead of the
     * identify rule.
     */
    String CONSTANT_JOURNALLOGSERVICE = "JournalLogService";
    String CONSTANT_METADATADICT_FILENAME = "metadatadictFileName";

    /**
     * Ends in a slash, so appending a name gives a path below the conf node.
     */
    String CONSTANT_PROXY_CONF_XPATH = "service/proxy/conf/";
    String CONSTANT_PROXY_CONF = "proxyConf";

    String CONSTANT_ADD = "add";
    String CONSTANT_DEL = "del";
    String CONSTANT_XPATH = "xPath";
    /**
     * Key under which AdapterFlowParser reads the flow XML bytes from ImportDataBean's map.
     */
    String CONSTANT_XML = "basexml";
    String CONSTANT_JAR = "uploadjar";

    /**
     * Zip uploads use two entries in the map: this key holds the file name and CONSTANT_ZIP_VALUE
     * holds the content.
     */
    String CONSTANT_ZIP_KEY = "uploadzip_fileName";
    String CONSTANT_ZIP_VALUE = "uploadzip_byte";

    String CHARSET_UTF8 = "UTF-8";

    /**
     * Descriptor file names, compared by exact text.
     */
    String DEPLOYINFO_NAME = "deploy_info.xml";
    String PROJECTINFO_NAME = "projectDesc.xml";

    /**
     * Relative directory paths written with forward slashes.
     */
    String DEPLOYLIB_NAME = "console/lib";
    String DEPLOYCONFIG_NAME = "console/config";

    /**
     * Resource path in package form, meant to be resolved against the classpath rather than the
     * file system.
     */
    String COMPONENTPROCESSORPATH = "com/dc/esb/monitor/view/importModule/impls/componentProcessor.xml";

    //component type
	//waste group
	String COMPONENT_TYPE_WASTE_GROUP = "journal.classify";
	//waste strategy
	String COMPONENT_TYPE_WASTE_STRATEGY = "journal.policy";
	/**
	 * Component type strings use a dotted "group.kind" form where a group has several kinds, such
	 * as the flowControl or serviceStrategy types.
	 */
	String COMPONENT_TYPE_MDTDICT = "metadatadict";
	String COMPONENT_TYPE_ADAPTOR="adapterFlow";

	String COMPONENT_TYPE_DEMENSION = "flowControl.dimension";
	String COMPONENT_TYPE_LOCALTOKEN = "flowControl.localToken";
	String COMPONENT_TYPE_TOKEN = "flowControl.token";
	//服务标识
	String COMPONENT_TYPE_IDENTIFY_SERVICE = "identify.service";
	String COMPONENT_TYPE_IDENTIFY_SYSTEM = "identify.system";
	String COMPONENT_TYPE_BASE = "service.base";
	String COMPONENT_TYPE_BIZ = "service.buss";
	String COMPONENT_TYPE_PROXY = "service.proxy";
	String COMPONENT_TYPE_SERVICEDEF = "service.definition";
    //数据库信息
    String COMPONENT_TYPE_DBRESOURCE = "dbresource";
    //渠道
    String COMPONENT_TYPE_CHANNEL = "channel";
    String COMPONENT_TYPE_PROTOCOL_CLIENT = "protocol.client";
    String COMPONENT_TYPE_PROTOCOL_SERVER = "protocol.server";
    String COMPONENT_TYPE_SERVICEACCESSCONTROL = "serviceStrategy.serviceAccess";

    String COMPONENT_TYPE_SERVICEMALFUNCTIONCONTROL = "serviceStrategy.serviceFault";
    String COMPONENT_TYPE_SERVICELIMITCONTROL = "serviceStrategy.serviceLimit";

    String COMPONENT_TYPE_CHANNELSERVICESYSTEM_CHANNEL="system.channel";
    String COMPONENT_TYPE_CHANNELSERVICESYSTEM_SERIVCE="system.service";

    /**
     * The bare "mdt" id is separate from "mdt.in" and "mdt.out" and comes after them in
     * IMPORTORDER.
     */
    String COMPONENT_TYPE_INTERFACE_SERVICE_RELATION = "mdt";
    String COMPONENT_TYPE_PROTOCOLTYPE="protocoltype";
    String COMPONENT_TYPE_MDT_IN="mdt.in";
    String COMPONENT_TYPE_MDT_OUT="mdt.out";
    /**
     * Same text as CONSTANT_ADAPTERFLOW_SCOPE_COMMON, so comparing by value cannot tell the two
     * apart.
     */
    String COMPONENT_TYPE_COMMON = "common";
    String COMPONENT_TYPE_CAST = "cast";
    String COMPONENT_TYPE_PACK = "pack";

    //component import order
    String[] IMPORTORDER = {

		COMPONENT_TYPE_DBRESOURCE,
        COMPONENT_TYPE_SERVICEDEF,
        COMPONENT_TYPE_MDT_IN,
        COMPONENT_TYPE_MDT_OUT,
        COMPONENT_TYPE_MDTDICT,
        COMPONENT_TYPE_BASE,
        COMPONENT_TYPE_PROTOCOLTYPE,
        COMPONENT_TYPE_PROTOCOL_SERVER,
        COMPONENT_TYPE_PROTOCOL_CLIENT,
        COMPONENT_TYPE_IDENTIFY_SERVICE,
        COMPONENT_TYPE_IDENTIFY_SYSTEM,
        COMPONENT_TYPE_ADAPTOR,
        COMPONENT_TYPE_CHANNEL,
        COMPONENT_TYPE_BIZ,
        COMPONENT_TYPE_CHANNELSERVICESYSTEM_CHANNEL,
        COMPONENT_TYPE_CHANNELSERVICESYSTEM_SERIVCE,
        COMPONENT_TYPE_PROXY,
        COMPONENT_TYPE_WASTE_STRATEGY,
        COMPONENT_TYPE_WASTE_GROUP,
        COMPONENT_TYPE_SERVICEACCESSCONTROL,
        COMPONENT_TYPE_SERVICEMALFUNCTIONCONTROL,
        COMPONENT_TYPE_SERVICELIMITCONTROL,
        //FC
        COMPONENT_TYPE_TOKEN,
        COMPONENT_TYPE_DEMENSION,
        COMPONENT_TYPE_LOCALTOKEN,
        //MDT
        COMPONENT_TYPE_INTERFACE_SERVICE_RELATION,
        COMPONENT_TYPE_COMMON,
        COMPONENT_TYPE_CAST,
        COMPONENT_TYPE_PACK,
    };

}
