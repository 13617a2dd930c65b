/*
 * Chooses a protocol-bind parser by connector type name, and converts lists of binding
 * definitions, service-to-protocol mappings and protocol bindings to and from a CompositeData byte
 * form. pack takes a map from process type to items and writes each item as a struct tagged with a
 * "packtype" field and its process type. It stores one array per process type plus a "headers"
 * array naming those types, and serializes the whole through NewConvertUtil; unpack reads the same
 * layout back. While packing, protocol configs are looked up through ProtocolManager by protocol
 * id and URL-encoded as UTF-8; unpack decodes them and rebuilds ProtocolBind objects through the
 * parser getParser picks for the stored bind type. Items packed from BindingObject come back as
 * AbstractService wrappers around the rebuilt bind, and the other two kinds come back as their own
 * bean types.
 */
package com.dc.esb.monitor.impls.pm;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.udp.UDPProtocolConfig;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ServiceProtocolMapping;
import com.dc.esb.monitor.impls.pm.parser.BridgeParser;
import com.dc.esb.monitor.impls.pm.parser.CommonBindParser;
import com.dc.esb.monitor.impls.pm.parser.EJBBindParser;
import com.dc.esb.monitor.impls.pm.parser.FTPBindParser;
import com.dc.esb.monitor.impls.pm.parser.HTTPBindParser;
import com.dc.esb.monitor.impls.pm.parser.IBMQBindParser;
import com.dc.esb.monitor.impls.pm.parser.JDBCBindParser;
import com.dc.esb.monitor.impls.pm.parser.JMSBindParser;
import com.dc.esb.monitor.impls.pm.parser.MemoryQBindParser;
import com.dc.esb.monitor.impls.pm.parser.NormalExtBindParser;
import com.dc.esb.monitor.impls.pm.parser.RESTBindParser;
import com.dc.esb.monitor.impls.pm.parser.SAPBindParser;
import com.dc.esb.monitor.impls.pm.parser.TCPBindParser;
import com.dc.esb.monitor.impls.pm.parser.UDDIParser;
import com.dc.esb.monitor.impls.pm.parser.UDPBindParser;
import com.dc.esb.monitor.impls.pm.parser.WSBindParser;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IBindParser;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.interfaces.IServiceProtocolMapping;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

public class BindParserFactory {
    private static final MyLog log = MyLogHelper.getFactory().getLog(BindParserFactory.class);

    /**
     * Maps a connector type name to a newly built parser on every call. Most names match ignoring
     * case, but TCPThroughServiceConnector, TCPThroughChannelConnector, IbmQServiceConnector and
     * FTPChannelConnector must match exactly. A null name throws, and any name not listed, for
     * example "MyChannelConnector", gets CommonBindParser rather than an error.
     */
    public IBindParser getParser(String bindType) throws Exception {
        if (bindType == null)
            throw new Exception("Unknown Bind Type: null");

        if ("BridgeServiceConnector".equalsIgnoreCase(bindType))
            return new BridgeParser();

        if ("SAPServiceConnector".equalsIgnoreCase(bindType) || "SAPChannelConnector".equalsIgnoreCase(bindType))
            return new SAPBindParser();

        if ("EJBChannelConnector".equalsIgnoreCase(bindType) || "EJBServiceConnector".equalsIgnoreCase(bindType))
            return new EJBBindParser();

        if ("JMSChannelConnector".equalsIgnoreCase(bindType) || "JMSServiceConnector".equalsIgnoreCase(bindType))
            return new JMSBindParser();

        if ("TCPServiceConnector".equalsIgnoreCase(bindType) || "TCPChannelConnector".equalsIgnoreCase(bindType) || "TCPThroughServiceConnector".equals(bindType)
                || "TCPThroughChannelConnector".equals(bindType))
            return new TCPBindParser();

        if ("HTTPServiceConnector".equalsIgnoreCase(bindType) || "HTTPChannelConnector".equalsIgnoreCase(bindType))
            return new HTTPBindParser();

        if ("WSServiceConnector".equalsIgnoreCase(bindType) || "WSChannelConnector".equalsIgnoreCase(bindType))
            return new WSBindParser();

        if ("UDDIServiceServiceConnector".equalsIgnoreCase(bindType) || "UDDINodeServiceConnector".equalsIgnoreCase(bindType))
            return new UDDIParser();

        if ("JDBCClient".equalsIgnoreCase(bindType))
            return new JDBCBindParser();

        if ("RESTServiceConnector".equalsIgnoreCase(bindType) || "RESTChannelConnector".equalsIgnoreCase(bindType))
            return new RESTBindParser();

        if ("UDPChannelConnector".equalsIgnoreCase(bindType) || "UDPServiceConnector".equalsIgnoreCase(bindType))
            return new UDPBindParser();

        if ("IbmQChannelConnector".equalsIgnoreCase(bindType) || "IbmQServiceConnector".equals(bindType))
            return new IBMQBindParser();

        if ("FTPServiceConnector".equalsIgnoreCase(bindType) || "FTPChannelConnector".equals(bindType))
            return new FTPBindParser();


        if ("JDBCClient".equalsIgnoreCase(bindType))
            return new JDBCBindParser();

        if ("MemoryQueueChannelConnector".equalsIgnoreCase(bindType))
            return new MemoryQBindParser();

        return new CommonBindParser();
    }

    public static String getHost(String address) throws Exception {
        if (null == address)
            return null;
        try {
            return address.substring(0, address.lastIndexOf(":"));
        } catch (Throwable t) {
            throw new Exception("Invalid Address(host:port)");
        }
    }

    public static int getPort(String address) {
        if (null != address && address.lastIndexOf(":") >= 0 && address.lastIndexOf(":") < address.length()) {
            return Integer.parseInt(address.substring(address.lastIndexOf(":") + 1, address.length()));
        }
        return -1;
    }

    @SuppressWarnings("unused")
    private IBindParser loadFromExt(String bindType) throws Exception {
        return new NormalExtBindParser();
    }

    /**
     * Each list element must be a BindingDefine, an IServiceProtocolMapping or a BindingObject;
     * the element's class picks the helper that turns it into a struct. Element order within a
     * list is kept in the array, and the map's iteration order decides the order of process types
     * in headers.
     */
    public byte[] pack(Map<String, List> map) throws Exception {
        CompositeData cd = new CompositeData();
        Array headerarray = new Array();
        Iterator<String> procTypes = map.keySet().iterator();
        while (procTypes.hasNext()) {
            Array array = new Array();
            String procType = procTypes.next();
            List chs = map.get(procType);
            // One Field holding the process type is created per process type, and that same
            // instance is added to every struct in that type's list.
            Field pt = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            pt.setValue(procType);
            for (Object channel : chs) {
                CompositeData channelData = null;
                if (channel instanceof BindingDefine) {
                    channelData = packBindDefine((BindingDefine) channel);
                } else if (channel instanceof IServiceProtocolMapping) {
                    channelData = packServiceProtocolMapping((IServiceProtocolMapping) channel);
                } else if (channel instanceof BindingObject) {
                    channelData = packBindingObject((BindingObject) channel);
                }
                // Stamps each struct with its process type; unpack does not read this field back
                // and takes the type from headers instead.
                channelData.addField("processtype", pt);
                array.addStruct(channelData);
            }
            // The array is stored under the process type name itself, which is how unpack finds it
            // from the matching headers entry.
            cd.addArray(procType, array);
            Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            field.setValue(procType);
            headerarray.addField(field);
            // The same headerarray object gains one entry per process type and is added under
            // "headers" on each pass; unpack walks it to locate the per-type arrays.
            cd.addArray("headers", headerarray);
        }

        NewConvertUtil util = new NewConvertUtil();
        return util.pack(cd);
    }

    /**
     * Writes the four implementation names plus packtype "BindingDefine". The parser
     * implementation goes under "processorimpl" and the type name under "bindingDefineName";
     * unpack maps these back to parserImpl and to both typeName and name, so the define's own name
     * is not packed separately.
     */
    private CompositeData packBindDefine(BindingDefine define) {
        CompositeData cd = new CompositeData();
        Field packType = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field invokerF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field bindingDefineF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field configF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field processorF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));

        invokerF.setValue(define.getInvokerImpl());
        bindingDefineF.setValue(define.getTypeName());
        configF.setValue(define.getConfigImpl());
        processorF.setValue(define.getParserImpl());
        packType.setValue("BindingDefine");

        cd.addField("invokerimpl", invokerF);
        cd.addField("configimpl", configF);
        cd.addField("processorimpl", processorF);
        cd.addField("bindingDefineName", bindingDefineF);
        cd.addField("packtype", packType);

        return cd;
    }

    /**
     * Packs a protocol binding referenced by id. The bind is fetched from ProtocolManager, its
     * config string is URL-encoded under "uri", and its bind type and the channel's service id are
     * added. unpack turns this struct into an AbstractService named by serviceId.
     */
    private CompositeData packBindingObject(BindingObject channel) {
        CompositeData cd = new CompositeData();
        String protocolId = channel.getProtocolid();
        Field packType = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        packType.setValue("BindingObject");
        cd.addField("packtype", packType);
        Field protocolIdF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        protocolIdF.setValue(protocolId);
        cd.addField("pid", protocolIdF);
        // rebuild the protocol so that its thread pool setting is carried into the config
        IProtocolBind bind = ProtocolManager.getInstance().getProtocol(protocolId);
        String proType = bind.getBindType();
        // The bind is rebuilt only when a thread pool is set (its bind type, which the rebuilt bind
        // lacks, is read before). If the rebuild fails, the error is printed and the unmodified
        // bind is packed instead.
        if (((ProtocolBind) bind).getThreadPool() != null) {
            try {
                // reverse turns the bind back into an editable Protocol using the parser for
                // bind.getType(). The thread pool is then written into whichever settings holder
                // that protocol uses, and transform, with the parser for the Protocol's type,
                // builds the new bind whose config is packed below.
                Protocol p = BindParserFactory.getInstance().getParser(bind.getType()).reverse(bind);
                if (p.getCurAdvanceConfig() != null) {
                    // Generic advanced settings take the pool under a plain string key. IbmQ and
                    // UDP protocol configs keep their own advanced maps (the UDP one keyed by
                    // QName), so each is filled separately.
                    p.getCurAdvanceConfig().put("threadpool", ((ProtocolBind) bind).getThreadPool() == null ? "" : ((ProtocolBind) bind).getThreadPool());
                }
                if (p.getCurProtocol() instanceof IbmQProtocolConfig) {
                    ((IbmQProtocolConfig) p.getCurProtocol()).getAdvanced().put("threadpool", ((ProtocolBind) bind).getThreadPool());
                }

                if (p.getCurProtocol() instanceof UDPProtocolConfig) {
                    ((UDPProtocolConfig) p.getCurProtocol()).getAdvancedParams().getMap().put(new QName("threadpool"), ((ProtocolBind) bind).getThreadPool());
                }
                bind = (ProtocolBind) getInstance().getParser(p.getType()).transform(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String uri = bind.getConfig();
        try {
            // Encoding keeps the config as a plain string field, and unpack reverses it with
            // URLDecoder. A null config makes encode throw NullPointerException; that is logged
            // and null is packed as the uri.
            uri = URLEncoder.encode(uri, "utf-8");
        } catch (Exception e) {
            log.error(e, e);
        }

        Field uriF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        uriF.setValue(uri);
        cd.addField("uri", uriF);
        Field proTypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        proTypeF.setValue(proType);
        cd.addField("bindType", proTypeF);
        Field serviceIdF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        String serviceId = channel.getServiceid();
        serviceIdF.setValue(serviceId);
        cd.addField("serviceId", serviceIdF);

        ProtocolBindSvc svc = new ProtocolBindSvc();
        // Adapters from ProtocolBindSvc go into a nested "protocolAdapter" struct only when the
        // properties are non-empty. The keys read are "requestadapter" and "responseadapter", and
        // a missing key gives a null field value.
        Properties pro = svc.getProtocolAdapter(protocolId);
        if (pro.size() > 0) {
            CompositeData proAdp = new CompositeData();
            cd.addStruct("protocolAdapter", proAdp);
            Field reqAdpF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            String reqAdp = pro.getProperty("requestadapter");
            reqAdpF.setValue(reqAdp);
            proAdp.addField("requestAdapter", reqAdpF);

            Field resAdpF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            String respAdp = pro.getProperty("responseadapter");
            resAdpF.setValue(respAdp);
            proAdp.addField("responseAdapter", resAdpF);
        }

        return cd;
    }

    /**
     * Packs a service mapping with its service id, its bind type (as "servicetype") and its flow
     * id. The request and response sides are optional. Each side that is present adds its protocol
     * id, the URL-encoded config of the bind ProtocolManager holds for that id, and that bind's
     * type, under keys prefixed "req" or "resp".
     */
    private CompositeData packServiceProtocolMapping(IServiceProtocolMapping mapping) {
        CompositeData cd = new CompositeData();

        Field packType = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        packType.setValue("ServiceProtocolMapping");
        cd.addField("packtype", packType);
        //write service id
        String serviceId = mapping.getServiceId();
        Field serviceIdF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        serviceIdF.setValue(serviceId);
        cd.addField("serviceId", serviceIdF);
        //save service type
        String sType = mapping.getBindType();
        Field stypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        stypeF.setValue(sType);
        cd.addField("servicetype", stypeF);
        //save flow id
        String flowId = mapping.getFlowId();
        Field flowIdF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        flowIdF.setValue(flowId);
        cd.addField("flowId", flowIdF);
        // save request mapping
        if (mapping.getRequestMapping() != null) {
            IProtocolMapping request = mapping.getRequestMapping();
            String reqPid = request.getProtocolId();
            Field pidF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            pidF.setValue(reqPid);
            cd.addField("reqPid", pidF);
            IProtocolBind bind = ProtocolManager.getInstance().getProtocol(reqPid);
            String uri = bind.getConfig();
            try {
                uri = URLEncoder.encode(uri, "utf-8");
            } catch (Exception e) {
                log.error(e, e);
            }
            Field uriF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            uriF.setValue(uri);
            cd.addField("reqUri", uriF);
            String proType = bind.getBindType();
            Field proTypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            proTypeF.setValue(proType);
            cd.addField("reqBindType", proTypeF);
        }
        if (mapping.getResponseMapping() != null) {
            IProtocolMapping response = mapping.getResponseMapping();

            String respPid = response.getProtocolId();
            Field pidF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            pidF.setValue(respPid);
            cd.addField("respPid", pidF);
            IProtocolBind bind = ProtocolManager.getInstance().getProtocol(respPid);
            String uri = bind.getConfig();
            try {
                uri = URLEncoder.encode(uri, "utf-8");
            } catch (Exception e) {
                log.error(e, e);
            }
            Field uriF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            uriF.setValue(uri);
            cd.addField("respUri", uriF);
            String proType = bind.getBindType();
            Field proTypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            proTypeF.setValue(proType);
            cd.addField("respBindType", proTypeF);
        }
        return cd;
    }

    /**
     * Rebuilds the map pack produced, keyed by process type. Each struct's "packtype", compared
     * ignoring case, picks the bean to build, and a struct with any other packtype is skipped.
     * Rebuilt binds get their inner bind from the parser for the stored bind type, so parse errors
     * propagate out of this method. Throws when the converter yields no data.
     */
    public Map<String, List<Object>> unpack(byte[] data) throws Exception {
        Map<String, List<Object>> binds = new HashMap<String, List<Object>>();
        NewConvertUtil util = new NewConvertUtil();
        CompositeData cd = util.unpack(data);
        if (cd == null)
            throw new Exception("Invalid binding data");
        //headers holds the names of the per-process-type arrays.
        Array array = cd.getArray("headers");
        // pack adds no "headers" array for an empty map, which then unpacks to an empty map.
        for (int i = 0; array != null && i < array.size(); i++) {
            String procType = array.getField(i).strValue();
            // A process type named twice in headers reuses its list, so its array is read twice
            // and its items are added twice.
            if (binds.get(procType) == null) {
                binds.put(procType, new ArrayList<Object>());
            }
            Array array2 = cd.getArray(array.getField(i).strValue());
            int len = array2.size();
            for (int j = 0; j < len; j++) {
                CompositeData array1Item = array2.getStruct(j);
                String packType = array1Item.getField("packtype").strValue();
                if (packType.equalsIgnoreCase("ServiceProtocolMapping")) {
                    IServiceProtocolMapping mapping = new ServiceProtocolMapping();
                    mapping.setBindType(array1Item.getField("servicetype").strValue());
                    mapping.setServiceId(array1Item.getField("serviceId").strValue());

                    // flowId is optional and defaults to an empty string; servicetype and
                    // serviceId must be present.
                    mapping.setFlowId(array1Item.getField("flowId") == null ? "" : array1Item.getField("flowId").strValue());
                    // The request side is rebuilt only when reqPid exists with a non-null value;
                    // reqBindType and reqUri are then read without checks. The bind type picks the
                    // parser both for parse, which builds the inner bind from the decoded uri, and
                    // for repalceLogicUrl, whose result is kept as the config.
                    if (array1Item.getField("reqPid") != null && array1Item.getField("reqPid").strValue() != null) {
                        IProtocolMapping request = new ProtocolMapping();

                        String pid = array1Item.getField("reqPid").strValue();
                        String bindType = array1Item.getField("reqBindType").strValue();
                        String uri = array1Item.getField("reqUri").strValue();
                        uri = URLDecoder.decode(uri, "utf-8");
                        IProtocolBind bind = new ProtocolBind();
                        bind.setInnerBind(BindParserFactory.getInstance().getParser(bindType).parse(uri));
                        bind.setType(bindType);
                        bind.setConfig(BindParserFactory.getInstance().getParser(bindType).repalceLogicUrl(uri));
                        bind.setProtocolId(pid);
                        request.setProtocolId(pid);
                        request.setProtocol(bind);
                        request.setMapType("request");
                        mapping.setRequestMapping(request);
                    }
                    // Follows the same steps as the request side, using the "resp" keys and map
                    // type "response".
                    if (array1Item.getField("respPid") != null && array1Item.getField("respPid").strValue() != null) {
                        IProtocolMapping response = new ProtocolMapping();
                        String pid = array1Item.getField("respPid").strValue();
                        String bindType = array1Item.getField("respBindType").strValue();
                        String uri = array1Item.getField("respUri").strValue();
                        uri = URLDecoder.decode(uri, "utf-8");
                        IProtocolBind bind = new ProtocolBind();
                        bind.setInnerBind(BindParserFactory.getInstance().getParser(bindType).parse(uri));
                        bind.setType(bindType);
                        bind.setConfig(BindParserFactory.getInstance().getParser(bindType).repalceLogicUrl(uri));
                        bind.setProtocolId(pid);
                        response.setProtocolId(pid);
                        response.setProtocol(bind);
                        response.setMapType("response");
                        mapping.setResponseMapping(response);
                    }
                    binds.get(procType).add(mapping);
                } else if (packType.equalsIgnoreCase("BindingDefine")) {

                    String invokerImpl = array1Item.getField("invokerimpl").strValue();
                    String configImpl = array1Item.getField("configimpl").strValue();
                    String processImpl = array1Item.getField("processorimpl").strValue();
                    String defineName = array1Item.getField("bindingDefineName").strValue();
                    BindingDefine define = new BindingDefine();
                    define.setConfigImpl(configImpl);
                    define.setParserImpl(processImpl);
                    define.setInvokerImpl(invokerImpl);
                    define.setTypeName(defineName);
                    // Both type name and name come from "bindingDefineName", since pack writes
                    // only the type name.
                    define.setName(defineName);
                    binds.get(procType).add(define);
                } else if (packType.equalsIgnoreCase("BindingObject")) {
                    String pid = array1Item.getField("pid").strValue();
                    String uri = array1Item.getField("uri").strValue();
                    String serviceId = array1Item.getField("serviceId").strValue();
                    String bindType = array1Item.getField("bindType").strValue();
                    // The uri is decoded and then passed through repalceLogicUrl before parsing,
                    // so the inner bind and the stored config both use the replaced text.
                    uri = URLDecoder.decode(uri, "utf-8");
                    uri = BindParserFactory.getInstance().getParser(bindType).repalceLogicUrl(uri);
                    IProtocolBind bind = new ProtocolBind();
                    bind.setInnerBind(BindParserFactory.getInstance().getParser(bindType).parse(uri));
                    bind.setType(bindType);
                    bind.setConfig(uri);
                    bind.setProtocolId(pid);
                    // Adapters are set only when pack wrote the nested struct; a missing field
                    // inside it becomes an empty string.
                    CompositeData protocolAdap = array1Item.getStruct("protocolAdapter");
                    if (protocolAdap != null) {
                        String reqAdap = protocolAdap.getField("requestAdapter") == null ? "" : protocolAdap.getField("requestAdapter").strValue();
                        String respAdap = protocolAdap.getField("responseAdapter") == null ? "" : protocolAdap.getField("responseAdapter").strValue();
                        bind.setRequestAdapter(reqAdap);
                        bind.setResponseAdaprer(respAdap);
                    }

                    // The bind is wrapped in an AbstractService named by the service id, so
                    // callers get AbstractService items, not BindingObject, for this packtype.
                    AbstractService svc = new AbstractService();
                    svc.setName(serviceId);
                    svc.setProtocolBind(bind);
                    binds.get(procType).add(svc);
                }
            }
        }


        return binds;
    }

    /**
     * Turns an edited Protocol into a bind using the parser for its type. Any exception from
     * choosing the parser or from transforming is logged when error logging is on, and null is
     * returned, so callers must handle null.
     */
    public IProtocolBind evenlop(Protocol protocol) {
        try {
            IBindParser parser = getParser(protocol.getType());
            if (null != parser) {

                IProtocolBind bind = parser.transform(protocol);
                return bind;
            }

            if (log.isWarnEnabled()) {
                log.warn("Unkown bind type :" + protocol);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }

        return null;
    }

    /**
     * Created on the first getInstance call and reused after that; the packing and unpacking code
     * reaches parsers through it.
     */
    private static BindParserFactory instance = null;

    public static BindParserFactory getInstance() {
        if (instance == null) {
            instance = new BindParserFactory();
        }
        return instance;
    }

    /**
     * Only UDDINodeServiceConnector, compared ignoring case, counts as hidden; a null type throws
     * NullPointerException.
     */
    public boolean isHiddenType(String type) {
        if (type.equalsIgnoreCase("UDDINodeServiceConnector"))
            return true;
        return false;
    }
}
