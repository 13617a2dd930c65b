/*
 * Turns a protocol description, given as JSON text or as a parsed ProtocolModel, into a
 * ProtocolBind for the containers. Both protocolJSON2XML overloads first check that each listed
 * location is the current inbound or outbound location. They then look up the content's protocol
 * name in the static table p. The configuration text and a ProtocolConfig are built by one of
 * three routes. IbmQ types are built field by field and written out as XML. Other mapped names are
 * rendered to XML and read back through the processor registered for that name. Unmapped names go
 * through CommonProtocolPacker with a new CommonProtocolConfig. The bind then receives the
 * locations, config, ids, types and adapter names.
 */
package com.dc.esb.rest.util;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.AdvancedParam;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.dc.esb.container.protocol.ProtocolDefinitionManager;
import com.dc.esb.container.protocol.ibmq.IbmQCommConfig;
import com.dc.esb.container.protocol.ibmq.IbmQErrorCodeConfig;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolProcessor;
import com.dc.esb.container.protocol.ibmq.IbmQReconnConfig;
import com.dc.esb.container.protocol.ibmq.IbmQRequestConfig;
import com.dc.esb.container.protocol.ibmq.IbmQResponseConfig;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.pm.config.CommonProtocolConfig;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.rest.model.KeyValue;
import com.dc.esb.rest.model.ProtocolAttr;
import com.dc.esb.rest.model.ProtocolContent;
import com.dc.esb.rest.model.ProtocolModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Json2XmlUtil {

    /**
     * Maps connector names to the short name used in the root element "protocol.<short>"; for
     * example "HTTPServiceConnector" gives "protocol.http". A name missing from this table takes
     * the generic CommonProtocolPacker route.
     */
    static Properties p = new Properties();
    static {
        if (p.isEmpty()) {
            p.put("CICSConnector", "cics");
            p.put("EJBChannelConnector", "ejb");
            p.put("EJBServiceConnector", "ejb");
            p.put("FTPChannelConnector", "ftp");
            p.put("FTPServiceConnector", "ftp");
            p.put("HTTPChannelConnector", "http");
            p.put("HTTPServiceConnector", "http");
            p.put("IbmQChannelConnector", "ibmq");
            p.put("IbmQServiceConnector", "ibmq");
            p.put("JDBCClient", "jdbc");
            p.put("JMSChannelConnector", "jms");
            p.put("JMSServiceConnector", "jms");
            p.put("RESTChannelConnector", "rest");
            p.put("RESTServiceConnector", "rest");
            p.put("TCPChannelConnector", "tcp");
            p.put("TCPServiceConnector", "tcp");
            p.put("UDPChannelConnector", "udp");
            p.put("UDPServiceConnector", "udp");
            p.put("WSChannelConnector", "ws");
            p.put("WSServiceConnector", "ws");
            p.put("SAPServiceConnector", "sap");
            p.put("MemoryQueueChannelConnector", "memoryQ");
        }
    }

    public static ProtocolBind protocolJSON2XML(String jsonstr) throws Exception {
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        ProtocolModel model = gson.fromJson(jsonstr, ProtocolModel.class);
        
        // 判断是否多部署
        String locations = model.getLocations() == null ? "" : model.getLocations();// 应该先判断localtion的值 注意判断不能在子节点下进行。
        // A null locations value becomes "" above, so a missing value and an empty one are
        // rejected alike.
        if("".equals(locations)) throw new Exception("没有指定该协议下发的节点");
        String curIN = GlobalParam.getInstance().getCurInLoc();
        String curOUT = GlobalParam.getInstance().getCurOutLoc();
        List<String> l = new ArrayList<String>();
        // Each comma-separated entry must equal the current inbound or outbound location exactly,
        // and the first mismatch aborts the whole call. For example "IN1,OUT1" passes only when
        // both match. " OUT1" with a leading space fails, and "IN1,,OUT1" fails on its empty
        // middle entry. Trailing empty entries from "IN1," are dropped by split.
        for(String lc : locations.split(",")){
            if(curIN.equals(lc) || curOUT.equals(lc)){
                l.add(lc);
            }else {
                throw new Exception("没在当前节点中找到["+lc+"]");
            }
        }
        
        ProtocolContent content = model.getContent();
        if (content == null) {
            throw new Exception("协议报文解析失败:参数不合法");
        }
        // String.valueOf turns a null protocol name into the text "null", so root is never null.
        // That text has no mapping, so a null name takes the generic route rather than the error
        // at the end.
        String root = String.valueOf(content.getProtocolName());
        if (root != null && root.trim().length() != 0) {
            String rootName = p.getProperty(root);
            ProtocolConfig config = null;
            String uri = null;
            ProtocolBind pb = new ProtocolBind();
            pb.setProjectid(model.getProjectid());
            // A non-empty short name means the name is in the table; otherwise the generic route
            // is used.
            if (rootName != null && rootName.trim().length() != 0) {
                Document dom = DocumentHelper.createDocument();
                // 生成根节点
                Element protocol = dom.addElement("protocol." + rootName);
                // 递归生成子节点
                protocol = content.transfer2xml(protocol);
                // The protocol type is required only on this mapped route; the generic route does
                // not check it.
                if(model.getProtocolType() == null){
                   throw new Exception("没在当前节点的协议类型");
                }
                // IbmQ types skip the XML round trip. The typed config is built from the model in
                // getIbmQconfig, and IbmQProtocolProcessor.write produces the text. Here uri is
                // derived from the config, while the other route derives the config from uri.
                if(model.getProtocolType().startsWith("IbmQ")){
                    config = getIbmQconfig(model);
                    StringWriter sw = new StringWriter();
                    ProtocolProcessor processor = new IbmQProtocolProcessor();
                    processor.write(config, sw);
                    uri = sw.toString();
                }else {
                    // The processors read the headers and sections as elements, as the containers
                    // keep them: the model's attributes are turned into those.
                    uri = FormatXmlUtils.formatProtocolXml(dom).getConfig();
                    // The local protocol definitions are loaded again on every conversion before
                    // the processor lookup.
                    ProtocolDefinitionManager.getInstance().loadFromLocal();
                    // The processor is looked up by the full connector name (root), not by the
                    // short name.
                    ProtocolProcessor<ProtocolConfig> parser = ProtocolDefinitionManager.getInstance().getProcessor(root);
                    if (parser == null) {
                        throw new ConfigException("无法获得解析器， ProtocolName=" + root);
                    }
                    Reader reader = null;
                    try {
                        reader = new StringReader(uri);
                        // Reading the formatted text back gives the typed config. The same text is
                        // stored as the bind's config below, so text and object come from one
                        // source.
                        config = parser.read(reader);
                    } catch (IOException e) {
                        throw new ConfigException(e);
                    } finally {
                        if (reader != null) {
                            try {
                                // A failure to close the reader is printed and does not stop the
                                // conversion.
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                
            }else {
                // 增加一种通用报文的读入写出到xml信息到config中。
                rootName = root;
                // Generic route: the XML comes from CommonProtocolPacker, and the config object is
                // a new CommonProtocolConfig into which this code copies no values.
                uri = new CommonProtocolPacker().getURI(model).asXML();
                config = new CommonProtocolConfig();
                
            }
            // Holds only the validated locations, in the order they were given.
            pb.setLocations(l);
            
            // A failure in any setter below is printed and then rethrown as a new Exception that
            // carries only the original's text.
            try {
                pb.setInnerBind(config);
                pb.setProtocolId(content.getId());
                // Both type and bind type are set to the full connector name, not the short name.
                pb.setType(content.getProtocolName());
                // what the protocol manager packs for the containers, as a bind read from the
                // database carries it
                pb.setBindType(content.getProtocolName());
                pb.setConfig(uri);
                // A missing request or response section gives an empty adapter name here.
                String requestAdapter = content.getRequest() == null ? "" :content.getRequest().getRequestAdapter();
                String responseAdaprer = content.getResponse() == null ?"":content.getResponse().getResponseAdaprer();
                pb.setRequestAdapter(requestAdapter);
                pb.setResponseAdaprer(responseAdaprer);
                return pb;
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("解析协议报文出错,"+e);
            }
        } else {
            throw new Exception("协议报文解析失败:protocolName 未指定");
        }
    }
    /**
     * Runs the same steps as the JSON overload on a model that is already parsed. Its errors,
     * routes and result match that overload's.
     */
    public static ProtocolBind protocolJSON2XML(ProtocolModel model) throws Exception {
        // 判断是否多部署
        String locations = model.getLocations() == null ? "" : model.getLocations();// 应该先判断localtion的值 注意判断不能在子节点下进行。
        if("".equals(locations)) throw new Exception("没有指定该协议下发的节点");
        String curIN = GlobalParam.getInstance().getCurInLoc();
        String curOUT = GlobalParam.getInstance().getCurOutLoc();
        List<String> l = new ArrayList<String>();
        for(String lc : locations.split(",")){
            if(curIN.equals(lc) || curOUT.equals(lc)){
                l.add(lc);
            }else {
                throw new Exception("没在当前节点中找到["+lc+"]");
            }
        }
        
        ProtocolContent content = model.getContent();
        if (content == null) {
            throw new Exception("协议报文解析失败:参数不合法");
        }
        // As in the other overload, a null protocol name becomes "null" and ends on the generic
        // route.
        String root = String.valueOf(content.getProtocolName());
        if (root != null && root.trim().length() != 0) {
            String rootName = p.getProperty(root);
            Document dom = DocumentHelper.createDocument();
            ProtocolConfig config = null;
            String uri = null;
            ProtocolBind pb = new ProtocolBind();
            pb.setProjectid(model.getProjectid());
            if (rootName != null && rootName.trim().length() != 0) {
                // 生成根节点
                Element protocol = dom.addElement("protocol." + rootName);
                // 递归生成子节点
                protocol = content.transfer2xml(protocol);
                if(model.getProtocolType() == null){
                   throw new Exception("没在当前节点的协议类型");
                }
                if(model.getProtocolType().startsWith("IbmQ")){
                    config = getIbmQconfig(model);
                    StringWriter sw = new StringWriter();
                    ProtocolProcessor processor = new IbmQProtocolProcessor();
                    processor.write(config, sw);
                    uri = sw.toString();
                }else {
                    // Same rendering and read-back as the other overload; the text stored in the
                    // bind is the formatted XML.
                    uri = FormatXmlUtils.formatProtocolXml(dom).getConfig();
                    ProtocolDefinitionManager.getInstance().loadFromLocal();
                    ProtocolProcessor<ProtocolConfig> parser = ProtocolDefinitionManager.getInstance().getProcessor(root);
                    if (parser == null) {
                        throw new ConfigException("无法获得解析器， ProtocolName=" + root);
                    }
                    Reader reader = null;
                    try {
                        reader = new StringReader(uri);
                        config = parser.read(reader);
                    } catch (IOException e) {
                        throw new ConfigException(e);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                
            }else {
                // 增加一种通用报文的读入写出到xml信息到config中。
                rootName = root;
                // Generic route, as in the other overload: packed XML text with a new
                // CommonProtocolConfig.
                uri = new CommonProtocolPacker().getURI(model).asXML();
                config = new CommonProtocolConfig();
            }
            pb.setLocations(l);
            
            try {
                pb.setInnerBind(config);
                pb.setProtocolId(content.getId());
                pb.setType(content.getProtocolName());
                // Type and bind type are both the full connector name, as in the other overload.
                pb.setBindType(content.getProtocolName());
                pb.setConfig(uri);
                String requestAdapter = content.getRequest() == null ? "" :content.getRequest().getRequestAdapter();
                String responseAdaprer = content.getResponse() == null ?"":content.getResponse().getResponseAdaprer();
                pb.setRequestAdapter(requestAdapter);
                pb.setResponseAdaprer(responseAdaprer);
                return pb;
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("解析协议报文出错,"+e);
            }
        } else {
            throw new Exception("协议报文解析失败:protocolName 未指定");
        }
    }

    /**
     * 递归生成子节点
     * @param element
     * @param map
     */
    private static void processChildren(Element element, Map<String, Object> map) {
        // String values become attributes, and any other value is cast to a nested map and becomes
        // a child element filled by recursion. For example {"a":"1","b":{"c":"2"}} gives attribute
        // a="1" and a child b with attribute c="2". Values must be Strings or maps: a number
        // throws ClassCastException, and a null value fails once the recursion reads its entries.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                element.addAttribute(key, String.valueOf(value));
            } else {
                Element ec = element.addElement(key);
                processChildren(ec, (Map<String, Object>) value);
            }
        }
    }
    
    /**
     * Builds the IbmQ config directly from the model's string fields. Numeric fields go through
     * Integer.parseInt, so empty, null or non-numeric text throws NumberFormatException and aborts
     * the conversion.
     */
    private static ProtocolConfig getIbmQconfig(ProtocolModel pm){
        IbmQProtocolConfig ipp = new IbmQProtocolConfig();
        ProtocolContent pc = pm.getContent();
        
        AdvancedParam ap = new AdvancedParam();
        // The advanced section and its key-value list are read without a null check, so an IbmQ
        // model must carry them, unlike the common, reconn, request and response sections.
        ProtocolAttr advance = pc.getAdvanced();
        List<KeyValue> listKeyValue = advance.getKeyValue();
        HashMap<QName,Object> map = new HashMap<QName,Object>();
        for(KeyValue kv : listKeyValue) {
            // Each key becomes a QName with no namespace and the key as its local part. If a key
            // repeats, the later value replaces the earlier one in the map.
            QName qName = new QName(kv.getKey());
            map.put(qName, kv.getValue());
        }
        ap.setMap(map);
        ipp.setAdvanced(ap );
        
        IbmQCommConfig common = new IbmQCommConfig();
        ProtocolAttr pcCommon = pc.getCommon();
        if(null != pcCommon){
            // The numbers arrive as text; for example a ccsid of "300" is set as 300, and a null
            // ccsid throws.
            common.setCcsid(Integer.parseInt(pcCommon.getCcsid()));
            common.setContentEncoding(pcCommon.getContentEncoding());
            common.setIdle(Integer.parseInt(pcCommon.getIdle()));
        }
        ipp.setCommon(common);
        // The config ID comes from the model, while the bind's protocol id comes from the
        // content's id.
        ipp.setID(pm.getId());
        
        String ioDir = pc.getIoDirection();
        // Direction code: "DataIn" gives 1, "DataOut" gives 2, and anything else, null included,
        // gives 0.
        if("DataIn".equals(ioDir)){
            ipp.setIODirection(1);
        }else if("DataOut".equals(ioDir)){
            ipp.setIODirection(2);
        }else{
            ipp.setIODirection(0);
        }
        
        String mode = pc.getMode();
        // Mode code: "synchronous" gives 0 and "asynchronous" gives 1. Anything else gives 2, a
        // different default from the direction's 0.
        if("synchronous".equals(mode)){
            ipp.setMode(0);
        }else if("asynchronous".equals(mode)){
            ipp.setMode(1);
        }else{
            ipp.setMode(2);
        }
        ipp.setProtocolName(pc.getProtocolName());
        
        // When the model has no reconn section, an empty IbmQReconnConfig is still set with the
        // class's own defaults. Request and response below work the same way.
        IbmQReconnConfig irc = new IbmQReconnConfig();
        ProtocolAttr pcReconn = pc.getReconn();
        if(null != pcReconn){
            irc.setCount(Integer.valueOf(pcReconn.getCount()));
            List<IbmQErrorCodeConfig> l = new ArrayList<IbmQErrorCodeConfig>();
            // The error-code list must be present when reconn is; for example ["12","34"] gives
            // two entries with codes 12 and 34, in order.
            for(String iErrorCode : pcReconn.getErrorCode()){
                IbmQErrorCodeConfig ie = new IbmQErrorCodeConfig();
                ie.setCode(Integer.parseInt(iErrorCode));
                l.add(ie);
            }
            irc.setErrorCodes(l);
        }
        ipp.setReconn(irc);
        
        ProtocolAttr pcRequest = pc.getRequest();
        IbmQRequestConfig iReq = new IbmQRequestConfig();
        if(null != pcRequest){
            iReq.setConnectionFactory(pcRequest.getConnectionFactory());
            iReq.setProviderUrl(pcRequest.getProviderUrl());
            iReq.setQueueName(pcRequest.getQueueName());
            iReq.setThreadCount(Integer.parseInt(pcRequest.getThreadCount()));
            iReq.setWaitTime(Integer.parseInt(pcRequest.getWaitTime()));
        }
        ipp.setRequest(iReq );
        
        ProtocolAttr pcResponse = pc.getResponse();
        IbmQResponseConfig iResp = new IbmQResponseConfig();
        if(null != pcResponse){
            iResp.setConnectionFactory(pcResponse.getConnectionFactory());
            // Boolean.parseBoolean gives true only for "true" in any case; null or other text
            // gives false.
            iResp.setCorrelation(Boolean.parseBoolean(pcResponse.getCorrelation()));
            iResp.setProviderUrl(pcResponse.getProviderUrl());
            iResp.setQueueName(pcResponse.getQueueName());
            iResp.setThreadCount(Integer.parseInt(pcResponse.getThreadCount()));
            iResp.setWaitTime(Integer.parseInt(pcResponse.getWaitTime()));
        }
        ipp.setResponse(iResp );
        
        String side = pc.getSide();
        // Only the exact value "client" marks the config as client side; null or any other value
        // makes it server side.
        if("client".equals(side)){
            ipp.setServerSide(false);
        }else{
            ipp.setServerSide(true);
        }
        
        return ipp;
    }
}
