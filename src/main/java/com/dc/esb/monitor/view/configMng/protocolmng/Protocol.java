/*
 * Backs a protocol-configuration form: it holds one ProtocolConfig for the selected connector type
 * string, together with the page id that renders it. Getters create the config and page id lazily
 * from ProtocolConfigFactoryManager. The value-change listeners record what kind of edit happened
 * in changeType and add this object to the session rerender list. render() then calls
 * effectChangeListener(), which rebuilds the config or page, or fills in default addresses.
 * Advanced settings go out as a Properties view through getCurAdvanceConfig and come back through
 * setAdvanceConfig. Several lazily built DataTables feed the parameter grids, and validate() sends
 * the config to a per-protocol checker that returns the first error message, or null when it
 * passes.
 */
package com.dc.esb.monitor.view.configMng.protocolmng;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.AdvancedParam;
import com.dc.esb.container.protocol.ejb.EJBProtocolConfig;
import com.dc.esb.container.protocol.ftp.FTPProtocolConfig;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.protocol.http.KeyStoreConfig;
import com.dc.esb.container.protocol.ibmq.IbmQErrorCodeConfig;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.jdbc.JDBCProtocolConfig;
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;
import com.dc.esb.container.protocol.memory.MemoryQueueProtocolConfig;
import com.dc.esb.container.protocol.rest.RESTProtocolConfig;
import com.dc.esb.container.protocol.sap.SAPProtocolConfig;
import com.dc.esb.container.protocol.sap.server.SAPServerConfig;
import com.dc.esb.container.protocol.sap.server.function.FunctionDefinition;
import com.dc.esb.container.protocol.sap.server.function.ParameterDefinition;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.udp.UDPProtocolConfig;
import com.dc.esb.container.protocol.udp.enume.ActionEnum;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.pm.config.CommonProtocolConfig;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.dc.esb.monitor.impls.util.MetadataUtil;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.beans.ContentTypeBean;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.configMng.protocolmng.config.ProtocolConfigFactoryManager;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.interfaces.esb.AdminServiceException;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.xml.namespace.QName;

/**
 * Form state for one protocol entry; equality and hashing use only the inherited ID, so two
 * entries with the same ID are treated as the same protocol whatever their configs hold.
 */
public class Protocol extends DataObject implements Rerender {

    /**
     * Option values offered by getSelectItems_ConnectionType; validateTCP and getCurProtocol
     * compare a TCP connect mode against CONNECTION_TYPE_SHORT, and treat any other value as a
     * long connection.
     */
    public static final String CONNECTION_TYPE_LONG = "long";
    public static final String CONNECTION_TYPE_SHORT = "short";
    public static final String TYPE_WS_CLIENT_JMS = "WSJMSClient";
    /**
     * Labels paired with mode codes 0, 1 and 2 in getModeList, the same codes that isSynServer,
     * isAsynServer and isPreAsynServer test on the config.
     */
    public static final String PROTOCOL_MODE_SYN = "synchronous";
    public static final String PROTOCOL_MODE_ASYN = "asynchronous";
    public static final String PROTOCOL_MODE_PREUDO_SYN = "pseudo-Asynchronous";
    /**
     * Labels for UDP work modes 0, 1 and 2 in getWorkModeList, matching the codes tested by
     * isUniBrodcast, isMultilBrodcast and isBrodcast.
     */
    public static final String UDP_MODE_UNICAST = "单播";
    public static final String UDP_MODE_MULTICAST = "组播";
    public static final String UDP_BROADCAST = "广播";
    /**
     * Labels for action codes 1, 2 and 3 in getProtocolActionList.
     */
    public static final String PROTOCOL_ACTION_TOSTRING = "toString";
    public static final String PROTOCOL_ACTION_TOSERIALIZE = "toSerialize";
    public static final String PROTOCOL_ACTION_TOBYTES = "toBytes";
    /**
     * Codes stored in changeType and acted on by effectChangeListener(); the initial 0 matches
     * none of them, so a render before any listener has fired changes nothing.
     */
    private static final int CHANGE_TYPE_PRO_TYPE = 1;
    private static final int CHANGE_TYPE_PRO_MODE = 2;
    private static final int CHANGE_TYPE_PRO_OTHER = 3;
    private int changeType = 0;
    /**
     * Set by getCurProtocol for TCP configs (true unless the connect mode is "short"), flipped by
     * connectModeChange and reset to false on a type change.
     */
    private boolean changeMode = false;

    /**
     * Copied from the UDP config by udpWorkModeChange.
     */
    private int workMode = 0; // 0 unicast,1 multicast ,2 broadcast
    private boolean showAdvance = false;
    private boolean bidirectional = false;
    /**
     * Created on first use by getCurProtocol and replaced whenever a type change is applied in
     * effectChangeListener().
     */
    private ProtocolConfig curProtocol;
    /**
     * Page id chosen by the factory from the type and the config's mode; rebuilt on type or mode
     * changes.
     */
    private String curProtocolPage;
    /**
     * Cache filled by getCurAdvanceConfig; protocolTypeChange sets it back to null so the next
     * read takes it from the new config.
     */
    private Properties advancedParams;
    /**
     * Static, yet rebuilt on every getTypeSelectItems call, so all instances see the list from the
     * most recent call.
     */
    private static List<SelectItem> selectItems_Type;
    /**
     * Static and built once, so its labels are resolved from the message bundle on the first call
     * only and then shared by every instance.
     */
    private static List<SelectItem> selectItems_ConnectionType;
    private List<String> locations;
    /**
     * Independent of curProtocol; getTcpProtocolConfig creates an empty one on demand.
     */
    private TCPProtocolConfig tcpProtocolConfig;
    /**
     * Grid tables built lazily by their getters; setting a field to null makes the next getter
     * call build a new table from the current config.
     */
    private DataTable otherParamters;
    private DataTable reconErrorCodes;
    private DataTable wsAdvParamters;
    @Expose
    private String type = "TCPServiceConnector";
    private DataTable metadata;
    private String adapterTemplate = "default_service";
    private String requestAdapter = "default_protocolAdapter_req_in";
    private String responseAdaprer = "default_protocolAdapter_res_in";
    private String threadPool;
    /**
     * Both FTP flags are set by ftpFileProcessorClassChanged according to which file-processor
     * option was picked.
     */
    private boolean showFtpFilePorcessClass = false;
    private boolean ftpFilePorcessClassAbled = false;
    
    public boolean isFtpFilePorcessClassAbled() {
        return ftpFilePorcessClassAbled;
    }

    public void setFtpFilePorcessClassAbled(boolean ftpFilePorcessClassAbled) {
        this.ftpFilePorcessClassAbled = ftpFilePorcessClassAbled;
    }

    public boolean isShowFtpFilePorcessClass() {
        return showFtpFilePorcessClass;
    }

    public void setShowFtpFilePorcessClass(boolean showFtpFilePorcessClass) {
        this.showFtpFilePorcessClass = showFtpFilePorcessClass;
    }
    public boolean isChangeMode() {
        return changeMode;
    }

    public void setChangeMode(boolean changeMode) {
        this.changeMode = changeMode;
    }

    public String getAdapterTemplate() {
        return adapterTemplate;
    }

    public void setAdapterTemplate(String adapterTemplate) {
        this.adapterTemplate = adapterTemplate;
    }

    /**
     * The type checks pair each protocol with two strings: names ending in ChannelConnector are
     * tested by the *Server methods and names ending in ServiceConnector by the *Client methods.
     */
    public boolean isTcpServer() {
        return "TCPChannelConnector".equals(getType());
    }

    public boolean isTcpClient() {
        return "TCPServiceConnector".equals(getType());
    }

    public boolean isHttpServer() {
        return "HTTPChannelConnector".equals(getType());
    }

    public boolean isHttpClient() {
        return "HTTPServiceConnector".equals(getType());
    }

    public boolean isEJBClient() {
        return "EJBServiceConnector".equals(getType());
    }

    public boolean isEJBServer() {
        return "EJBChannelConnector".equals(getType());
    }

    public boolean isWebServiceClient() {
        return "WSServiceConnector".equals(getType());
    }

    public boolean isJmsServer() {
        return "JMSChannelConnector".equals(getType());
    }

    public boolean isJmsClient() {
        return "JMSServiceConnector".equals(getType());
    }

    public boolean isWebServiceServer() {
        return "WSChannelConnector".equals(getType());
    }
    
    public boolean isUdpServer() {
        return "UDPChannelConnector".equals(getType());
    }
    
    public boolean isUdpClient() {
        return "UDPServiceConnector".equals(getType());
    }
    
    /**
     * Uses the non-short-circuit | operator, so all twelve type checks run; the result is true for
     * any type string, null included, that matches none of the TCP, HTTP, EJB, JMS, UDP or WS
     * connector names.
     */
    public boolean isOtherCommon(){
        return  !(isEJBClient() | isEJBServer() | isHttpClient() | isHttpServer() | isJmsClient() | isJmsServer() | 
           isTcpClient() | isTcpServer()| isUdpClient() | isUdpServer() | isWebServiceClient() | isWebServiceServer());
    }

    /**
     * Reads the mode through getCurProtocol, so calling this on a fresh bean creates the config
     * first.
     */
    public boolean isSynServer() {
        return 0 == getCurProtocol().getMode();
    }

    public boolean isAsynServer() {
        return 1 == getCurProtocol().getMode();
    }

    public boolean isPreAsynServer() {
        return 2 == getCurProtocol().getMode();
    }

    /**
     * Casts the current config to UDPProtocolConfig, so callers must render this only for UDP
     * types or a ClassCastException follows.
     */
    public boolean isMultilBrodcast() {
       return 1 ==  ((UDPProtocolConfig)getCurProtocol()).getWorkMode();
    }

    public boolean isUniBrodcast() {
        return 0 ==  ((UDPProtocolConfig)getCurProtocol()).getWorkMode();
    }

    public boolean isBrodcast() {
        return 2 ==  ((UDPProtocolConfig)getCurProtocol()).getWorkMode();
    }

    /**
     * The type test comes before the cast, so non-WS types return false without touching the
     * config; WS types return true when the ground protocol equals "http" in any letter case.
     */
    public boolean isWebAppServer() {
        if(!isWebServiceServer() && !isWebServiceClient()) return false;
        return "http".equalsIgnoreCase(((WSProtocolConfig) getCurProtocol()).getCommonConfig().getGroundProtocol());
    }

    /**
     * The anonymous DataTable fills its data from getParams when DataTable runs init(), so the
     * grid reads the config's own list rather than a snapshot taken here.
     */
    public DataTable getOtherParamters() {
        if (otherParamters == null) {
            otherParamters = new DataTable() {
                protected void init() {
                    super.init();
                    data = getParams();
                }
            };

        }
        return otherParamters;
    }

    /**
     * For CommonProtocolConfig the config's own list is returned, so grid edits change the config
     * directly; for any other config a new empty list is returned each time.
     */
    public List<Param> getParams() {
        if (curProtocol instanceof CommonProtocolConfig) return ((CommonProtocolConfig) curProtocol).getOtherConfigration();
        else return new ArrayList<Param>();
    }

    public void setOtherParamters(DataTable otherParamters) {
        this.otherParamters = otherParamters;
    }

    public DataTable getMetadata() {
        if (metadata == null) {
            metadata = new DataTable() {
                protected void init() {
                    super.init();
                    data = getMetadataList();
                }
            };
        }
        return metadata;
    }

    public void setMetadata(DataTable metadata) {
        this.metadata = metadata;
    }

    /**
     * Expects the metadata table's rows to be ErrorCode objects, as getMetadataList builds them,
     * and returns the codes of the ticked rows in table order.
     */
    public List<String> getSelectMetadata(){
        List<String> list = new ArrayList<String>();
        List<ErrorCode> list2 = getMetadata().getData();
        for(ErrorCode er : list2){
            if(er.isCheck()) list.add(er.getErrorCode());
        }
        return list;
    }

    public DataTable getWsAdvParamters() {
        if (wsAdvParamters == null) {
            wsAdvParamters = new DataTable() {
                protected void init() {
                    super.init();
                    data = getWsAdv();
                }
            };
        }
        return wsAdvParamters;
    }

    /**
     * Builds one row per name from MetadataUtil.getMetadatas and pre-ticks those already present
     * in the WS config's service id list. getServiceIds casts curProtocol to WSProtocolConfig, so
     * this is meant for WS types only.
     */
    public List<ErrorCode> getMetadataList() {
        List<String> svcIds = null;
        if (getServiceIds() != null) {
            svcIds = getServiceIds();
        }
        List<ErrorCode> list = new ArrayList<ErrorCode>();
        List<String> list2 = MetadataUtil.getMetadatas();
        for (String svc : list2) {
            ErrorCode ec = new ErrorCode(svc, svc);
            if (svcIds != null && svcIds.contains(svc)) {
                ec.setCheck(true);
            }
            list.add(ec);
        }
        return list;
    }

    /**
     * Produces ten fixed default settings as name/value rows, each value a string. Properties is a
     * Hashtable, so the rows come out in hash order, not in the order they are set below; every
     * call returns a new list.
     */
    public List<Param> getWsAdv() {
        List<Param> list = new ArrayList<Param>();
        Properties p = new Properties();
        p.setProperty("connectionTimeout", "30000");
        p.setProperty("readTimeout", "30000");
        p.setProperty("soLinger", "0");
        p.setProperty("tcpNoDelay", "true");
        p.setProperty("reuseAddress", "true");
        p.setProperty("readBufferSize", "2048");
        p.setProperty("writeBufferSize", "2048");
        p.setProperty("maxConnCount", "2000");
        p.setProperty("connPerHostCount", "200");
        p.setProperty("threadCount", "50");

        // The raw Enumeration yields Object keys; the cast to String holds because every key above
        // is set with setProperty.
        Enumeration en = p.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            String value = p.getProperty(key);
            Param param = new Param();
            param.setName(key);
            param.setValue(value);
            list.add(param);
        }
        return list;
    }

    public void setWsAdvParamters(DataTable wsAdvParamters) {
        this.wsAdvParamters = wsAdvParamters;
    }

    /**
     * Grid of reconnect error codes for IBM MQ configs; validateIBMQ reads this table's data, so
     * the table must have been built before validation.
     */
    public DataTable getReconErrorCodes() {
        if (reconErrorCodes == null) {
            reconErrorCodes = new DataTable() {
                protected void init() {
                    super.init();
                    data = getReParams();
                }
            };
        }
        return reconErrorCodes;
    }

    /**
     * Casts the config to IbmQProtocolConfig and turns each reconnect error code into a row whose
     * name is the code as text, for example code 2009 becomes name "2009"; the value stays unset.
     */
    public List<Param> getReParams() {
        ArrayList<Param> ps = new ArrayList<Param>();
        List<IbmQErrorCodeConfig> list = ((IbmQProtocolConfig) getCurProtocol()).getReconn().getErrorCodes();
        for (IbmQErrorCodeConfig e : list) {
            Param p = new Param();
            p.setName(String.valueOf(e.getCode()));
            ps.add(p);
        }
        return ps;
    }

    public void setReconErrorCodes(DataTable reconErrorCodes) {
        this.reconErrorCodes = reconErrorCodes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The list is created once and capacity 5 only pre-sizes it; the values "long" and "short"
     * match the CONNECTION_TYPE constants.
     */
    public static List<SelectItem> getSelectItems_ConnectionType() {
        if (selectItems_ConnectionType == null) {
            selectItems_ConnectionType = new ArrayList<SelectItem>(5);
            selectItems_ConnectionType.add(new SelectItem("long", MessageBundleLoader.getMessage("protocol.connectionType.long")));
            selectItems_ConnectionType.add(new SelectItem("short", MessageBundleLoader.getMessage("protocol.connectionType.short")));
        }
        return selectItems_ConnectionType;
    }

    /**
     * Lists every binding type known to ProtocolManager, in the key order of the map it returns;
     * an empty or null map gives an empty list.
     */
    public static List<SelectItem> getTypeSelectItems() {
        selectItems_Type = new ArrayList<SelectItem>(5);
        Map<String, BindingDefine> types = ProtocolManager.getInstance().getBindTypeDefine();
        if (null != types && types.size() > 0) {
            Iterator it = types.keySet().iterator();
            while (it.hasNext()) {
                String str = String.valueOf(it.next());
                selectItems_Type.add(new SelectItem(str));
            }
        }
        return selectItems_Type;
    }

    /**
     * On first use the config and its page id are created by the factory for the current type.
     * Later steps run on every call: for a JMS config in mode 1 the authentication, credential,
     * package and principal values are copied from the common config into the request config. For
     * TCP, changeMode is recomputed, so a connect mode of "long" gives true and "short" gives
     * false.
     */
    public ProtocolConfig getCurProtocol() {
        if (curProtocol == null) {
            // The page id is derived from the new config's mode, so the config has to exist before
            // the page can be chosen.
            curProtocol = ProtocolConfigFactoryManager.getInstance().getProtocolConfigFactory(getType()).createProtocolConfig(getType());
            curProtocolPage = ProtocolConfigFactoryManager.getInstance().getProtocolConfigFactory(getType()).createProtocolPage(getType(),
                    curProtocol.getMode());
        }
        if (curProtocol instanceof JMSProtocolConfig) {
            if (1 == curProtocol.getMode()) {
                JMSProtocolConfig temp = (JMSProtocolConfig) curProtocol;
                temp.getReqConfig().setAuthentication(temp.getCommonConfig().getAuthentication());
                temp.getReqConfig().setCredential(temp.getCommonConfig().getCredential());
                temp.getReqConfig().setPkgs(temp.getCommonConfig().getPkgs());
                temp.getReqConfig().setPrincipal(temp.getCommonConfig().getPrincipal());

            }
        }
        if (curProtocol instanceof TCPProtocolConfig) {
            if (CONNECTION_TYPE_SHORT.equals(((TCPProtocolConfig) curProtocol).getCommonConfig().getConnectMode())) {
                changeMode = false;
            } else {
                changeMode = true;
            }
        }
        return curProtocol;
    }

    /**
     * Returns advanced parameters for the current config and caches them in advancedParams until
     * this bean is discarded or its protocol type changes. For TCP, HTTP, JMS, REST, WS, FTP, JDBC
     * and memory-queue configs the same Properties object is returned, so edits write straight into
     * the config.
     */
    public Properties getCurAdvanceConfig() {
        // Makes sure a config exists before the type tests below, which would all fail on null.
        if (curProtocol == null) {
            curProtocol = getCurProtocol();
        }
        // Types not listed below leave advancedParams null, so each later call runs this block
        // again and still returns null.
        if (advancedParams == null) {
            if (curProtocol instanceof TCPProtocolConfig) {
                advancedParams = ((TCPProtocolConfig) curProtocol).getAdvanced();
            } else if (curProtocol instanceof HTTPProtocolConfig) {
                advancedParams = ((HTTPProtocolConfig) curProtocol).getAdvanced();
            } else if (curProtocol instanceof JMSProtocolConfig) {
                advancedParams = ((JMSProtocolConfig) curProtocol).getAdvanced();
            } else if (curProtocol instanceof UDPProtocolConfig) {
                // UDP keeps its settings as QName-keyed objects, so a separate Properties copy is
                // built here, with each key taken from QName.toString; edits to that copy reach
                // the config only through setAdvanceConfig.
                AdvancedParam adv = ((UDPProtocolConfig) curProtocol).getAdvancedParams() == null
                        ? new AdvancedParam() : ((UDPProtocolConfig) curProtocol).getAdvancedParams();
                HashMap<QName, Object> map = adv.getMap() == null ? new HashMap<QName, Object>() : adv.getMap();
                Set<QName> set = map.keySet();
                advancedParams = new Properties();
                for (QName name : set) {
                    String key = name.toString();
                    advancedParams.put(key, map.get(name).toString());
                }
            } else if (curProtocol instanceof RESTProtocolConfig) {
                advancedParams = ((RESTProtocolConfig) curProtocol).getAdvanced();
            } else if (curProtocol instanceof IbmQProtocolConfig) {
                // IBM MQ settings are copied into a new Properties in the same way, so the
                // returned object is detached from the config.
                Properties adv = ((IbmQProtocolConfig) curProtocol).getAdvanced() == null
                        ? new Properties() : ((IbmQProtocolConfig) curProtocol).getAdvanced();
                Set<Object> set = adv.keySet();
                advancedParams = new Properties();
                for (Object name : set) {
                    String key = name.toString();
                    advancedParams.put(key, adv.get(name).toString());
                }
            } else if (curProtocol instanceof WSProtocolConfig) {
                advancedParams = ((WSProtocolConfig) curProtocol).getAdvanced();
            } else if (curProtocol instanceof FTPProtocolConfig) {
                advancedParams = ((FTPProtocolConfig) curProtocol).getAdvanced();
            } else if (curProtocol instanceof JDBCProtocolConfig) {
                advancedParams = ((JDBCProtocolConfig) curProtocol).getAdvanced();
            } else if (curProtocol instanceof MemoryQueueProtocolConfig) {
                advancedParams = ((MemoryQueueProtocolConfig) curProtocol).getAdvanced();
            }

        }
        return advancedParams;
    }

    /**
     * Replaces all advanced settings with the given rows. getCurAdvanceConfig runs first so the
     * cache is tied to the current config; clearing it then empties the config's own Properties
     * for the types that share one. IBM MQ and UDP also get a new AdvancedParam whose map holds
     * each row under new QName(name). For example, rows a=1 and b=2 on a TCP config leave its
     * advanced Properties as exactly {a=1, b=2}. Names and values must be non-null, since
     * Properties rejects null.
     */
    public void setAdvanceConfig(List<Param> list) {
        getCurAdvanceConfig();
        if (advancedParams != null) advancedParams.clear();
        if (curProtocol instanceof IbmQProtocolConfig) {
            if (advancedParams != null) {
                HashMap<QName, Object> map = new HashMap<QName, Object>();
                AdvancedParam adv = new AdvancedParam();
                adv.setMap(map);
                for (Param p : list) {
                    map.put(new QName(p.getName()), p.getValue());
                    advancedParams.setProperty(p.getName(), p.getValue());
                }
                ((IbmQProtocolConfig) curProtocol).setAdvanced(adv);
            }
        } else if (curProtocol instanceof UDPProtocolConfig) {
            if (advancedParams != null) {
                HashMap<QName, Object> map = new HashMap<QName, Object>();
                AdvancedParam adv = new AdvancedParam();
                adv.setMap(map);
                for (Param p : list) {
                    map.put(new QName(p.getName()), p.getValue());
                    advancedParams.setProperty(p.getName(), p.getValue());
                }
                ((UDPProtocolConfig) curProtocol).setAdvancedParams(adv);
            }
        } else {
            // The shared-Properties branch tolerates a null list and simply leaves the settings
            // cleared.
            if (list != null) {
                for (Param p : list) {
                    if (advancedParams != null) advancedParams.setProperty(p.getName(), p.getValue());
                }
            }
        }

    }

    public void setCurProtocol(ProtocolConfig curProtocol) {
        this.curProtocol = curProtocol;
    }

    /**
     * The isRender* checks read the type field directly; the connector names are the same ones
     * used by the is*Server and is*Client checks.
     */
    public boolean isRenderTCP() {
        return "TCPServiceConnector".equals(type) || "TCPChannelConnector".equals(type);
    }
    
    public boolean isRenderUDP() {
        return "UDPServiceConnector".equals(type) || "UDPChannelConnector".equals(type);
    }
    
    /**
     * IO direction 1 is the value effectChangeListener() assigns when the mode is 1.
     */
    public boolean isInput() {
        return 1==getCurProtocol().getIODirection();
    }

    public boolean isRenderUDDI() {
        return "UDDINodeServiceConnector".equals(type) || "UDDIServiceServiceConnector".equals(type);
    }

    public boolean isRenderJMS() {
       return false;
    }

    public boolean isRenderJMS_ASYN() {
        return "JMSServiceConnector".equals(type) || "JMSChannelConnector".equals(type);
    }

    public boolean isRenderHTTP() {
        return "HTTPChannelConnector".equals(type) || "HTTPServiceConnector".equals(type);
    }

    public boolean isRenderHTTPServer() {
        return "HTTPChannelConnector".equals(type);
    }

    public boolean isRenderWSServer() {
        return "WSChannelConnector".equals(type);
    }

    public boolean isRenderWSJMS() {
        return "WSJMSClient".equals(type);
    }

    public boolean isRenderEJB() {
        return "EJBServiceConnector".equals(type);
    }

    public boolean isRenderEJBServer() {
        return "EJBChannelConnector".equals(type);
    }

    /**
     * Returns the inherited ID, which is null until one is set.
     */
    public String toString() {
        return getID();
    }

    public Protocol clone() {
        return clone(new Protocol());
    }

    /**
     * Copies only type beyond what DataObject.clone copies; the config, caches and tables are not
     * carried over, so the copy rebuilds them from its type on first use.
     */
    public Protocol clone(Protocol protocol) {
        Protocol p = (Protocol) super.clone(protocol);
        p.type = type;

        return p;
    }

    /**
     * Uses the same single field, ID, as equals, so equal objects always share a hash code; a null
     * ID hashes to 31.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ID == null) ? 0 : ID.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing classes rather than using instanceof means a subclass instance is never equal
        // to a plain Protocol.
        if (getClass() != obj.getClass()) return false;
        Protocol other = (Protocol) obj;
        if (ID == null) {
            if (other.ID != null) return false;
        } else if (!ID.equals(other.ID)) return false;
        return true;
    }

    /**
     * Asks ProtocolManager whether the current type can be used with the argument 1.
     */
    public boolean isServerMode() {
        return ProtocolManager.getInstance().canbeUsed(type, 1);
    }

    /**
     * Duplicate accessor whose get-prefixed name lets page expressions refer to the property as
     * isServerMode.
     */
    public boolean getIsServerMode() {
        return isServerMode();
    }

    /**
     * Casts curProtocol to WSProtocolConfig without creating it first, so a config must already
     * exist and be a WS one.
     */
    public List<String> getServiceIds() {
        return ((WSProtocolConfig) curProtocol).getCommonConfig().getServiceids();
    }

    /**
     * Writes the selected metadata ids into the WS common config; the same precondition as
     * getServiceIds applies.
     */
    public void setServiceIds(List<String> serviceIds) {
        ((WSProtocolConfig) curProtocol).getCommonConfig().setServiceids(serviceIds);
    }

    /**
     * Looks up the node at the current location and returns its address as IP:port. If the lookup
     * throws AdminServiceException the exception is dropped and whatever was appended so far is
     * returned, which is the empty string when getNode itself fails.
     */
    public String getDefaultPreAddr() {
        StringBuffer sb = new StringBuffer();

        NodeSvc svc = new NodeSvc();
        try {
            NodeBean nodeBean = svc.getNode(GlobalParam.getInstance().getCurInLoc());
            sb.append(nodeBean.getIP());
            sb.append(":");
            sb.append(nodeBean.getPort());
        } catch (AdminServiceException e) {
        }
        return sb.toString();
    }

    /**
     * Same lookup as getDefaultPreAddr, with the web-service launcher path appended after IP:port.
     */
    public String getDefaultPre() {
        StringBuffer sb = new StringBuffer();
        NodeSvc svc = new NodeSvc();
        try {
            NodeBean nodeBean = svc.getNode(GlobalParam.getInstance().getCurInLoc());
            sb.append(nodeBean.getIP());
            sb.append(":");
            sb.append(nodeBean.getPort());
            sb.append("/esb_launcher/esbwebservice/");
        } catch (AdminServiceException e) {
        }
        return sb.toString();
    }

    /**
     * Same lookup, with the HTTP-server launcher path appended.
     */
    public String getDefaultHttpPre() {
        StringBuffer sb = new StringBuffer();

        NodeSvc svc = new NodeSvc();
        try {
            NodeBean nodeBean = svc.getNode(GlobalParam.getInstance().getCurInLoc());
            sb.append(nodeBean.getIP());
            sb.append(":");
            sb.append(nodeBean.getPort());
            sb.append("/esb_launcher/httpserver/");
        } catch (AdminServiceException e) {
        }
        return sb.toString();
    }

    /**
     * Records a type change and adds this bean to the session rerender list; the new config is
     * built later, when render() runs effectChangeListener(). The grid and advanced caches are
     * cleared here so they rebuild from that new config; the metadata, WS-advanced and function
     * tables are left as they are.
     */
    public void protocolTypeChange(ValueChangeEvent e) {
        changeType =CHANGE_TYPE_PRO_TYPE;
        SessionDataBean.getSessionDataBean().getRerenderList().add(this);

        changeMode = false;
        otherParamters = null;
        reconErrorCodes = null;
        advancedParams = null;
    }
    
    public void udpWorkModeChange(ValueChangeEvent e) {
        
        // A null old value is taken as the first assignment rather than a user change, and is
        // ignored; the other listeners below use the same guard.
        if (e.getOldValue() == null) return;
        // Casts curProtocol to UDPProtocolConfig, so this listener belongs only on UDP forms.
        workMode = ((UDPProtocolConfig) curProtocol).getWorkMode();
        
    }

    /**
     * Only marks the change; the page id and IO direction are updated by effectChangeListener()
     * once render() runs.
     */
    public void protocolModeChange(ValueChangeEvent e) {
        if (e.getOldValue() == null) return;
        changeType =CHANGE_TYPE_PRO_MODE;
        SessionDataBean.getSessionDataBean().getRerenderList().add(this);

    }

    /**
     * Flips the long-connection flag rather than reading the new value, so it stays in step only
     * while each change fires exactly once.
     */
    public void connectModeChange(ValueChangeEvent e) {
        if (e.getOldValue() == null) return;
        changeMode = !changeMode;

    }
    public void protocolInputChange(ValueChangeEvent e) {
     
       
    }

    /**
     * When the new value equals the first entry of ContentTypeBean.fileProcessList, the custom
     * class field is hidden; the second entry shows it. Both cases leave it disabled, and any
     * other value leaves both flags unchanged.
     */
    public void ftpFileProcessorClassChanged(ValueChangeEvent e) {
        if (e.getOldValue() == null || e.getOldValue() == null) return;
        if (String.valueOf(e.getNewValue()).equals(ContentTypeBean.fileProcessList[0])) {
           
            showFtpFilePorcessClass = false;
            ftpFilePorcessClassAbled = false;
        }else if(String.valueOf(e.getNewValue()).equals(ContentTypeBean.fileProcessList[1])){
           showFtpFilePorcessClass = true;
           ftpFilePorcessClassAbled = false;
        }
    }
  public void ftpMatchProcessorClassChanged(ValueChangeEvent e) {
      if (e.getOldValue() == null || e.getOldValue() == null) return;
      
  }

    public void setLocations(List<String> locations) {
        this.locations = locations;
    }

    public List<String> getLocations() {
        return locations;

    }

    /**
     * Calls getCurProtocol, so it may create the config; non-WS configs return false.
     */
    public boolean isJmsWebService() {
        if (getCurProtocol() instanceof WSProtocolConfig) {
            return "jms".equalsIgnoreCase(((WSProtocolConfig) getCurProtocol()).getCommonConfig().getGroundProtocol());
        }
        return false;
    }

    /**
     * The choices depend on the config class: HTTP offers modes 0 and 2, FTP offers only mode 0,
     * and every other config offers 0, 1 and 2.
     */
    public List<SelectItem> getModeList() {
        List<SelectItem> temp = new ArrayList<SelectItem>();
        //当协议为http时，模式只有同步和伪异步
        if (getCurProtocol() instanceof HTTPProtocolConfig)
        {
            temp.add(new SelectItem(Integer.valueOf(0), PROTOCOL_MODE_SYN));
            temp.add(new SelectItem(Integer.valueOf(2), PROTOCOL_MODE_PREUDO_SYN));
        }
        else if(getCurProtocol()instanceof FTPProtocolConfig){
                temp.add(new SelectItem(Integer.valueOf(0), PROTOCOL_MODE_SYN));
            }else {
                 temp.add(new SelectItem(Integer.valueOf(0), PROTOCOL_MODE_SYN));
                 temp.add(new SelectItem(Integer.valueOf(1), PROTOCOL_MODE_ASYN));
                 temp.add(new SelectItem(Integer.valueOf(2), PROTOCOL_MODE_PREUDO_SYN));
            }   
        return temp;
    }

    
    /**
     * Non-UDP configs get an empty list, so the work-mode selector has no options for them.
     */
    public List<SelectItem> getWorkModeList() {
        List<SelectItem> temp = new ArrayList<SelectItem>();
          if (getCurProtocol() instanceof UDPProtocolConfig)
        {
            temp.add(new SelectItem(0, UDP_MODE_UNICAST));
            temp.add(new SelectItem(1, UDP_MODE_MULTICAST));
            temp.add(new SelectItem(2, UDP_BROADCAST));
        }
        return temp;
    }
    
    public List<SelectItem> getProtocolActionList() {
        List<SelectItem> temp = new ArrayList<SelectItem>();
         
        temp.add(new SelectItem(Integer.valueOf(1), PROTOCOL_ACTION_TOSTRING));
        temp.add(new SelectItem(Integer.valueOf(2), PROTOCOL_ACTION_TOSERIALIZE));
        temp.add(new SelectItem(Integer.valueOf(3), PROTOCOL_ACTION_TOBYTES));
        return temp;
    }
    /**
     * Maps values -1, 0 and 1 to the lower-cased names of the first three ActionEnum constants in
     * declaration order; ActionEnum needs at least three constants or the array access throws.
     */
    public List<SelectItem> getUdpProtocolActionList() {
        List<SelectItem> temp = new ArrayList<SelectItem>();
        temp.add(new SelectItem(Integer.valueOf(-1), ActionEnum.values()[0].toString().toLowerCase()));  
        temp.add(new SelectItem(Integer.valueOf(0), ActionEnum.values()[1].toString().toLowerCase()));  
        temp.add(new SelectItem(Integer.valueOf(1), ActionEnum.values()[2].toString().toLowerCase()));
        return temp;
    }

    /**
     * Hands out a lazily created empty TCP config that is separate from curProtocol.
     */
    public TCPProtocolConfig getTcpProtocolConfig() {
        if(tcpProtocolConfig==null){
            tcpProtocolConfig=new TCPProtocolConfig();
        }
        return tcpProtocolConfig;
    }

    public void setTcpProtocolConfig(TCPProtocolConfig tcpProtocolConfig) {
        this.tcpProtocolConfig = tcpProtocolConfig;
    }

    /**
     * getCurProtocol fills the page id when it creates the config; the second check covers a
     * config that was set through setCurProtocol, which leaves the page id null.
     */
    public String getCurProtocolPage() {
        if(curProtocolPage==null)getCurProtocol();
        if (curProtocolPage == null) {
            curProtocolPage = ProtocolConfigFactoryManager.getInstance().getProtocolConfigFactory(getType()).createProtocolPage(
                    getType(), getCurProtocol().getMode());
        }
        return curProtocolPage;
    }

    public void setCurProtocolPage(String curProtocolPage) {
        this.curProtocolPage = curProtocolPage;
    }
    /**
     * Toggles the advanced panel. When it opens for an HTTP or WS config with no key store yet,
     * empty key store and trust store configs are created so the form fields have objects to bind
     * to; only the key store is checked, so an existing trust store is replaced in that case.
     */
    public void ShowAdvance(ActionEvent ev)
    {
        showAdvance=!showAdvance;
        if(showAdvance && (curProtocol instanceof HTTPProtocolConfig)&&((HTTPProtocolConfig)curProtocol).getSecurity().getKeyStore()==null){
            ((HTTPProtocolConfig)curProtocol).getSecurity().setKeyStore(new KeyStoreConfig());
            ((HTTPProtocolConfig)curProtocol).getSecurity().setTrustStore(new KeyStoreConfig());
        }else if(showAdvance && (curProtocol instanceof WSProtocolConfig)&&((WSProtocolConfig)curProtocol).getSecurity().getKeyStore()==null)
        {
             ((WSProtocolConfig)curProtocol).getSecurity().setKeyStore(new KeyStoreConfig());
            ((WSProtocolConfig)curProtocol).getSecurity().setTrustStore(new KeyStoreConfig()); 
        }
    }

    public boolean isShowAdvance() {
        return showAdvance;
    }

    public void setShowAdvance(boolean showAdvance) {
        this.showAdvance = showAdvance;
    }
    /**
     * Casts curProtocol to HTTPProtocolConfig and stores the inverse of the config's current
     * bidirectional flag in the field.
     */
    public void bidirectional(ValueChangeEvent ev)
    {
       bidirectional=!((HTTPProtocolConfig)curProtocol).getSecurity().isBidirectional();
      
    }

    /**
     * Reads the flag from the config, not from the field; any non-HTTP config is cast to
     * WSProtocolConfig.
     */
    public boolean isBidirectional() {
        if(curProtocol instanceof HTTPProtocolConfig) return ((HTTPProtocolConfig)curProtocol).getSecurity().isBidirectional();
        else return ((WSProtocolConfig)curProtocol).getSecurity().isBidirectional();
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }
    /**
     * With bidirectional security the server items show whenever the advanced panel is open;
     * otherwise they show only for HTTP or WS server types. For example, a one-way HTTP client
     * with the panel open gives false here and true in isShowClientItems.
     */
    public boolean isShowServerItems()
    {
       if(isBidirectional()) return  isShowAdvance();
      else  return isShowAdvance() &&  (isHttpServer() ||isWebServiceServer());
    }
     public boolean isShowClientItems()
    {
        if(isBidirectional()) return  isShowAdvance();
      else  return isShowAdvance() &&  (isHttpClient() ||isWebServiceClient());
    }

    /**
     * Rerender callback that applies the change last recorded in changeType.
     */
    public void render() {
        effectChangeListener();
    }

    /**
     * Catch-all listener for fields that affect default addresses; the real work happens later, in
     * effectChangeListener() during render().
     */
    public void effectChangeListener(ValueChangeEvent event) {
        if (event.getOldValue() == null) {
            return;
        }
        changeType =CHANGE_TYPE_PRO_OTHER;
        SessionDataBean.getSessionDataBean().getRerenderList().add(this);
       

    }
    /**
     * Applies the change recorded in changeType. A type change builds a new config and page, other
     * field changes reset the default HTTP URI or WSDL URI, and a mode change rebuilds the page
     * and sets the IO direction. changeType is not reset here, so a later render() with no new
     * event repeats the same action.
     */
    public void effectChangeListener() {
        if(changeType==CHANGE_TYPE_PRO_TYPE)
        {
            curProtocol = ProtocolConfigFactoryManager.getInstance().getProtocolConfigFactory(getType()).createProtocolConfig(getType());
            curProtocolPage = ProtocolConfigFactoryManager.getInstance().getProtocolConfigFactory(getType()).createProtocolPage(getType(),
                    curProtocol.getMode());
        }else if(changeType==CHANGE_TYPE_PRO_OTHER)
        {
           if (curProtocol instanceof HTTPProtocolConfig) {
               HTTPProtocolConfig temp=  (HTTPProtocolConfig) curProtocol;
               if("webapp".equalsIgnoreCase(temp.getReqConfig().getServerType()))
                    temp.getCommonConfig().setURI("http://"+getDefaultPreAddr()+"/esb_launcher/httpserver/");
                else 
                   temp.getCommonConfig().setURI("http://"); 
           } else if (curProtocol instanceof WSProtocolConfig) {
               WSProtocolConfig temp= (WSProtocolConfig) curProtocol;
               if("webapp".equalsIgnoreCase(temp.getCommonConfig().getServerType()))
                     temp.getCommonConfig().setWsdlURI("http://"+getDefaultPreAddr()+"/esb_launcher/esbwebservice/");
                else
                     temp.getCommonConfig().setWsdlURI("http://localhost:9000/esb_launcher/esbwebservice/");
           }
       
        }else if(changeType==CHANGE_TYPE_PRO_MODE ){
            // The page is chosen again for the new mode; then mode 1 gets IO direction 1 and every
            // other mode gets 0.
            curProtocolPage = ProtocolConfigFactoryManager.getInstance().getProtocolConfigFactory(getType()).createProtocolPage(getType(),
                    curProtocol.getMode());
            switch (curProtocol.getMode()) {
                case 1:
                        curProtocol.setIODirection(1);
                        break;
                    default:
                        curProtocol.setIODirection(0);
                        break;
                }
        }
      
    }
    /**
     * Returns the first failing check as a message, or null when the config passes. The ID is
     * checked first, then the instanceof chain picks one checker in the order shown; configs of
     * other classes, such as FTP, JDBC or memory queue, get only the ID check.
     */
    public String validate() {
        if (CommonValidator.isNull(curProtocol.getID())) return "协议名称不能为空";
        if (curProtocol instanceof TCPProtocolConfig) return validateTCP();
        else if (curProtocol instanceof HTTPProtocolConfig) return validateHTTP();
        else if (curProtocol instanceof EJBProtocolConfig) return validateEJB();
        else if (curProtocol instanceof WSProtocolConfig) return validateWS();
        else if (curProtocol instanceof JMSProtocolConfig) return validateJMS();
        else if (curProtocol instanceof RESTProtocolConfig) return validateREST();
        else if (curProtocol instanceof UDPProtocolConfig) return validateUDP();
        else if (curProtocol instanceof IbmQProtocolConfig) return validateIBMQ();
        else if (curProtocol instanceof SAPProtocolConfig) return validateSAP();
        return null;
    }
     /**
      * Checks the SAP ID, function name, gateway host and gateway service in that order.
      */
     public String validateSAP(){
        SAPProtocolConfig sap=(SAPProtocolConfig)curProtocol;
        if(CommonValidator.isNull(sap.getID())) return "id不能为空！";
        if(CommonValidator.isNull(sap.getFunctionName())) return "方法名称不能为空";
        if(CommonValidator.isNull(sap.getServerConfig().getGwhost())) return "网关主机不能为空";
        if(CommonValidator.isNull(sap.getServerConfig().getGwserv())) return "网关服务不能为空";
        
        return null;
    }
    /**
     * Requires a URI, then passes each advanced key to CommonValidator.isSpatialStr and returns
     * the first non-null message; the values are read but not checked.
     */
    private String validateHTTP() {
        HTTPProtocolConfig http = (HTTPProtocolConfig) curProtocol;
        if (CommonValidator.isNull(http.getCommonConfig().getURI())) return "地址不能为空";
        Properties bc = http.getAdvanced();
        Enumeration en = bc.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            bc.getProperty(key);
            String msg = CommonValidator.isSpatialStr(key);
            if (msg != null) return msg;
        }
       
        if (showAdvance) {
        }
        return null;
    }
    /**
     * Same shape as validateHTTP, applied to the REST URI and advanced keys.
     */
    private String validateREST() {
        RESTProtocolConfig tcp = (RESTProtocolConfig) curProtocol;
        if (CommonValidator.isNull(tcp.getCommonConfig().getURI())) return "地址不能为空";
        Properties bc = tcp.getAdvanced();
        Enumeration en = bc.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            bc.getProperty(key);
            String msg = CommonValidator.isSpatialStr(key);
            if (msg != null) return msg;
        }
        return null;
    }
    /**
     * Accepts "length:unknown", "length:s=N,e=M", "length:hl=N,dl=M", "length:N" with N and M
     * digit runs, or "sign:" followed by at least one character. String.matches must cover the
     * whole input, so "length:s=5,e=1000" passes while "length: unknown", with its space, fails.
     */
    private static String POLCY_PATTERN = "(^(length:(unknown|(s=\\d+,e=\\d+)|(hl=\\d+,dl=\\d+)|\\d+))|(sign:.+))";

    /**
     * Checks a TCP config according to its mode and side, then the optional timeouts, then the
     * advanced keys.
     */
    private String validateTCP() {
        TCPProtocolConfig tcp = (TCPProtocolConfig) curProtocol;
       
        // Synchronous and pseudo-asynchronous modes need host, port, a positive thread count and
        // valid request and response policies. A connection that is not "short" may not use
        // length:unknown on either side.
        if(!isAsynServer()){
           if (CommonValidator.isNull(tcp.getCommonConfig().getHost())) return "[IP]不能为空";
            if (CommonValidator.isNull(tcp.getCommonConfig().getPort())) return "[端口]不能为空";
            if (!CommonValidator.isIntNumber(tcp.getCommonConfig().getNThreads())) return "[线程池数]必须大于0的整数";
            if (CommonValidator.isNull(tcp.getReqConfig().getPolicy())) return "[读/写策略]不能为空";
            if (!tcp.getReqConfig().getPolicy().matches(POLCY_PATTERN)) return "请求参数中的[读/写策略]格式错误";
           
            if(!tcp.getCommonConfig().getConnectMode().equals(CONNECTION_TYPE_SHORT)){
                if(tcp.getReqConfig().getPolicy().equals("length:unknown")){
                    return "TCP长链接中[读/写策略]不能为：length:unknown";
                }else if(tcp.getRespConfig().getPolicy().equals("length:unknown")){
                     return "TCP长链接中[读/写策略]不能为：length:unknown";
                }
            }
            if (CommonValidator.isNull(tcp.getRespConfig().getPolicy())) return "[读/写策略]不能为空";
            if (!tcp.getRespConfig().getPolicy().matches(POLCY_PATTERN)) return "响应参数中的[读/写策略]格式错误";
        }else
        {
            // In asynchronous mode only the client side is checked: IO direction 2 checks the
            // request settings and any other direction checks the response settings. Server-side
            // asynchronous configs skip straight to the timeout checks.
            if(!tcp.getServerSide()){
                if(2==tcp.getIODirection()){
                    if (CommonValidator.isNull(tcp.getReqConfig().getHost())) return "请求参数[IP]不能为空";
                    if (CommonValidator.isNull(tcp.getReqConfig().getPort())) return "请求参数[端口]不能为空";
                    if (CommonValidator.isNull(tcp.getReqConfig().getPolicy())) return "请求参数[写策略]不能为空";
                    if (!tcp.getReqConfig().getPolicy().matches(POLCY_PATTERN)) return "请求参数中的[写策略]格式错误";
                     if(!tcp.getReqConfig().getConnectMode().equals(CONNECTION_TYPE_SHORT)){
                        if(tcp.getReqConfig().getPolicy().equals("length:unknown")){
                            return "请求参数的TCP长链接中[写策略]不能为：length:unknown";
                        }
                    }
                }else{
                    if (CommonValidator.isNull(tcp.getRespConfig().getHost())) return "响应参数[IP]不能为空";
                    if (CommonValidator.isNull(tcp.getRespConfig().getPort())) return "响应参数[端口]不能为空";
                    if (!CommonValidator.isIntNumber(tcp.getCommonConfig().getNThreads())) return "[线程池数]必须大于0的整数";
                    if (CommonValidator.isNull(tcp.getRespConfig().getPolicy())) return "响应参数[读策略]不能为空";
                    if (!tcp.getRespConfig().getPolicy().matches(POLCY_PATTERN)) return "响应参数中的[读策略]格式错误";
                    if(!tcp.getRespConfig().getConnectMode().equals(CONNECTION_TYPE_SHORT)){
                        if(tcp.getRespConfig().getPolicy().equals("length:unknown")){
                            return "响应参数的TCP长链接中[读策略]不能为：length:unknown";
                        }
                    }
                }

            }
            
        }
        // Timeouts are optional: an empty value passes, and a non-empty one must be a positive
        // integer.
        if(!CommonValidator.isNull(tcp.getRespConfig().getConnectTimeout())&&!CommonValidator.isIntNumber(tcp.getRespConfig().getConnectTimeout()))  
             return "[超时时间]必须大于0的整数";
 
        if(!CommonValidator.isNull(tcp.getReqConfig().getConnectTimeout())&&!CommonValidator.isIntNumber(tcp.getReqConfig().getConnectTimeout()))  
             return "[超时时间]必须大于0的整数";  
        // Only the advanced keys are checked; the values are read and discarded.
        Properties bc = tcp.getAdvanced();
        Enumeration en = bc.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            bc.getProperty(key);
            String msg = CommonValidator.isSpatialStr(key);
            if (msg != null) return msg;
        }
        return null;
    }

    /**
     * Checks the IBM MQ common ccsid and idle fields, then every reconnect error-code row, then
     * the queue settings by mode and side, then the advanced keys. It reads reconErrorCodes
     * directly, so getReconErrorCodes must have been called on this bean first.
     */
    private String validateIBMQ() {
        IbmQProtocolConfig ibmq = (IbmQProtocolConfig) curProtocol;
            if (CommonValidator.isNull(ibmq.getCommon().getCcsid())) return "通用参数[ccsid]不能为空";
            if (CommonValidator.isNull(ibmq.getCommon().getIdle())) return "通用参数[idle]不能为空";
            if(!CommonValidator.isNumber(ibmq.getCommon().getIdle()))return "通用参数[idle]必须为数字类型";
            if(!CommonValidator.isNumber(ibmq.getCommon().getIdle()))return "通用参数[idle]必须为数字类型";
            List l= reconErrorCodes.getData();
            // Each row's name is checked for being numeric before the empty check, so an empty
            // name reports the numeric message first.
            for(int i=0;i<l.size();i++){
                Param p = (Param)l.get(i);
                if(!CommonValidator.isNumber(p.getName()))return "Recon[ErrorCode]必须为数字类型";
                 if (CommonValidator.isNull(p.getName())) return "Recon[ErrorCode]不能为空";
            }
             // Without asynchronous mode both the request and response queues must be complete. In
             // asynchronous mode the server side checks the request queue for IO direction 1 and
             // the response queue otherwise, and the client side does the reverse.
             if (!isAsynServer()) {
                if (CommonValidator.isNull(ibmq.getRequest().getProviderUrl())) return "请求参数[连接地址]不能为空";
                if (CommonValidator.isNull(ibmq.getRequest().getConnectionFactory())) return "请求参数[连接工厂]不能为空";
                if (CommonValidator.isNull(ibmq.getRequest().getQueueName())) return "请求参数[队列名称]不能为空";
                if (CommonValidator.isNull(ibmq.getResponse().getProviderUrl())) return "响应参数[连接地址]不能为空";
                if (CommonValidator.isNull(ibmq.getResponse().getConnectionFactory())) return "响应参数[连接工厂]不能为空";
                if (CommonValidator.isNull(ibmq.getResponse().getQueueName())) return "响应参数[队列名称]不能为空";
            } 
            else {
                if(ibmq.getServerSide()){
                     if (1 == ibmq.getIODirection()) {
                        if (CommonValidator.isNull(ibmq.getRequest().getProviderUrl())) return "请求参数[连接地址]不能为空";
                        if (CommonValidator.isNull(ibmq.getRequest().getConnectionFactory())) return "请求参数[连接工厂]不能为空";
                        if (CommonValidator.isNull(ibmq.getRequest().getQueueName())) return "请求参数[队列名称]不能为空";

                    } else {
                        if (CommonValidator.isNull(ibmq.getResponse().getProviderUrl())) return "响应参数[连接地址]不能为空";
                        if (CommonValidator.isNull(ibmq.getResponse().getConnectionFactory())) return "响应参数[连接工厂]不能为空";
                        if (CommonValidator.isNull(ibmq.getResponse().getQueueName())) return "响应参数[队列名称]不能为空";
                    }
                }else{
                     if (1 == ibmq.getIODirection()) {
                        if (CommonValidator.isNull(ibmq.getResponse().getProviderUrl())) return "响应参数[连接地址]不能为空";
                        if (CommonValidator.isNull(ibmq.getResponse().getConnectionFactory())) return "响应参数[连接工厂]不能为空";
                        if (CommonValidator.isNull(ibmq.getResponse().getQueueName())) return "响应参数[队列名称]不能为空";
                    } else {
                        if (CommonValidator.isNull(ibmq.getRequest().getProviderUrl())) return "请求参数[连接地址]不能为空";
                        if (CommonValidator.isNull(ibmq.getRequest().getConnectionFactory())) return "请求参数[连接工厂]不能为空";
                        if (CommonValidator.isNull(ibmq.getRequest().getQueueName())) return "请求参数[队列名称]不能为空";
                    }
                }
                
            }

            // Iterates the entry set and checks only the keys with isSpatialStr.
            Properties bc = ibmq.getAdvanced();
            Iterator it= bc.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                String msg = CommonValidator.isSpatialStr(pairs.getKey().toString());
                if (msg != null) return msg;
            }
            return null;
        
    }
    
    /**
     * Requires both ports and a numeric thread count, then checks one address according to the
     * mode and side. Work mode 2 must be a broadcast address, 1 a multicast address, and any other
     * value a unicast address.
     */
    private String validateUDP() {
        UDPProtocolConfig udp = (UDPProtocolConfig) curProtocol;
        if (CommonValidator.isNull(udp.getRequest().getPort())) return "发送[端口]不能为空";
        if (CommonValidator.isNull(udp.getResponse().getPort())) return "监听[端口]不能为空";
        
            if (!CommonValidator.isNumber(udp.getCommon().getThreadsCount())){
                return "[线程池数]必须为数字";
            }
            int workMode=udp.getWorkMode();
            boolean isSer=udp.getServerSide();
            String reqAddr=udp.getRequest().getAddress();
            String resAddr=udp.getResponse().getAddress();
            // Outside asynchronous mode the request address is always the one checked, and the
            // side only chooses the wording of the message.
            if (!isAsynServer()) {
                if(isSer){
                  if(CommonValidator.isNull(reqAddr)) return "监听端[地址]不能为空";
                    if (2 == workMode) {
                        if (!CommonValidator.isBrodcastAddr(reqAddr))return "监听端广播地址不合法";
                       } else if (1 == workMode) {
                            if (!CommonValidator.isMulticastAddr(reqAddr)) return "监听端组播地址不合法";
                          } else if (!CommonValidator.isUnicastAddr(reqAddr)) return "监听端单播地址不合法";
                }else{
                   if(CommonValidator.isNull(reqAddr)) return "发送端[地址]不能为空"; 
                    if (2 == workMode) {
                        if (!CommonValidator.isBrodcastAddr(reqAddr))return "发送端广播地址不合法";
                       } else if (1 == workMode) {
                            if (!CommonValidator.isMulticastAddr(reqAddr))return "发送端组播地址不合法";
                          } else if (!CommonValidator.isUnicastAddr(reqAddr)) return "发送端单播地址不合法";
                }
            } else {
                // In asynchronous mode a server with IO direction 1 checks the request address as
                // the listening end and otherwise the response address as the sending end; a
                // client reverses which address plays each role.
                if(isSer){
                    if (1 == udp.getIODirection()) {
                         if(CommonValidator.isNull(reqAddr)) return "监听端[地址]不能为空";   
                         if (2 == workMode) {
                                if (!CommonValidator.isBrodcastAddr(reqAddr))return "监听端广播地址不合法";
                               } else if (1 == workMode) {
                                    if (!CommonValidator.isMulticastAddr(reqAddr)) return "监听端组播地址不合法";
                                  } else if (!CommonValidator.isUnicastAddr(reqAddr)) return "监听端单播地址不合法";
                    } else {
                         if(CommonValidator.isNull(resAddr)) return "发送端[地址]不能为空";
                         if (2 == workMode) {
                                if (!CommonValidator.isBrodcastAddr(resAddr))return "发送端广播地址不合法";
                               } else if (1 == workMode) {
                                    if (!CommonValidator.isMulticastAddr(resAddr))return "发送端组播地址不合法";
                                  } else if (!CommonValidator.isUnicastAddr(resAddr)) return "发送端单播地址不合法";
                    }
                }else{
                     if (1 == udp.getIODirection()) {
                         if(CommonValidator.isNull(resAddr)) return "监听端[地址]不能为空";
                         if (2 == workMode) {
                                if (!CommonValidator.isBrodcastAddr(resAddr))return "监听端广播地址不合法";
                               } else if (1 == workMode) {
                                    if (!CommonValidator.isMulticastAddr(resAddr)) return "监听端组播地址不合法";
                                  } else if (!CommonValidator.isUnicastAddr(resAddr)) return "监听端单播地址不合法";

                    } else {
                        if(CommonValidator.isNull(reqAddr)) return "发送端[地址]不能为空";
                        if (2 == workMode) {
                                if (!CommonValidator.isBrodcastAddr(reqAddr))return "发送端广播地址不合法";
                               } else if (1 == workMode) {
                                    if (!CommonValidator.isMulticastAddr(reqAddr))return "发送端组播地址不合法";
                                  } else if (!CommonValidator.isUnicastAddr(reqAddr)) return "发送端单播地址不合法";
                    }
                }
            }

            // UDP advanced settings are a QName-keyed map, so each key is turned into text before
            // the check.
            Map bc = udp.getAdvancedParams().getMap();
           Iterator it=bc.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                String msg = CommonValidator.isSpatialStr(pairs.getKey().toString());
                if (msg != null) return msg;
            }
            return null;
        
    }

    /**
     * Requires the EJB URI, JNDI name, remote interface and method name, in that order.
     */
    private String validateEJB() {
        EJBProtocolConfig ejb = (EJBProtocolConfig) curProtocol;
        if (CommonValidator.isNull(ejb.getCommonConfig().getUri())) return "[地址]不能为空";
        if (CommonValidator.isNull(ejb.getCommonConfig().getJNDI())) return "[JNDI]不能为空";
        if (CommonValidator.isNull(ejb.getCommonConfig().getRemoteInterface())) return "[远程调用接口]不能为空";
        if (CommonValidator.isNull(ejb.getCommonConfig().getMethodName())) return "[方法名]不能为空";
      
        return null;
    }

    /**
     * Requires a WSDL URI; server-side configs also need at least one selected metadata id, then
     * each advanced key is checked.
     */
    private String validateWS() {
        WSProtocolConfig tcp = (WSProtocolConfig) curProtocol;
        if (CommonValidator.isNull(tcp.getCommonConfig().getWsdlURI())) return "地址不能为空";
        if (tcp.getServerSide()) {
            if (tcp.getCommonConfig().getServiceids() == null || tcp.getCommonConfig().getServiceids().size()<1) {
                return "元数据不能为空";
            }
        }
        Properties bc = tcp.getAdvanced();
        Enumeration en = bc.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            bc.getProperty(key);
            String msg = CommonValidator.isSpatialStr(key);
            if (msg != null) return msg;
        }
        return null;
    }

    /**
     * Without asynchronous mode all four JNDI and queue fields are required on both the request
     * and response side. In asynchronous mode a client with IO direction 2 checks the request side
     * and otherwise the response side, while a server reverses this.
     */
    private String validateJMS() {
        JMSProtocolConfig jms = (JMSProtocolConfig) curProtocol;
       
        if (!isAsynServer()) {
            if (CommonValidator.isNull(jms.getReqConfig().getJndiContextFactory())) return "请求参数中的[JNDI上下文工厂]不能为空";
            if (CommonValidator.isNull(jms.getReqConfig().getProviderUrl())) return "请求参数中的[连接地址]不能为空";
            if (CommonValidator.isNull(jms.getReqConfig().getConnectionFactory())) return "请求参数中的[连接工厂/队列管理器名称]不能为空";
            if (CommonValidator.isNull(jms.getReqConfig().getQueueName())) return "请求参数中的[队列名称]不能为空";
            if (CommonValidator.isNull(jms.getRespConfig().getJndiContextFactory())) return "响应参数中的[JNDI上下文工厂]不能为空";
            if (CommonValidator.isNull(jms.getRespConfig().getProviderUrl())) return "响应参数中的[连接地址]不能为空";
            if (CommonValidator.isNull(jms.getRespConfig().getConnectionFactory())) return "响应参数中的[连接工厂/队列管理器名称]不能为空";
            if (CommonValidator.isNull(jms.getRespConfig().getQueueName())) return "响应参数中的[队列名称]不能为空";
        } else {
                if (!jms.getServerSide()) {

                    if (2 == jms.getIODirection()) {
                        if (CommonValidator.isNull(jms.getReqConfig().getJndiContextFactory())) return "请求参数中的[JNDI上下文工厂]不能为空";
                        if (CommonValidator.isNull(jms.getReqConfig().getProviderUrl())) return "请求参数中的[连接地址]不能为空";
                        if (CommonValidator.isNull(jms.getReqConfig().getConnectionFactory())) return "请求参数中的[连接工厂/队列管理器名称]不能为空";
                        if (CommonValidator.isNull(jms.getReqConfig().getQueueName())) return "请求参数中的[队列名称]不能为空";
                    } else {
                        if (CommonValidator.isNull(jms.getRespConfig().getJndiContextFactory())) return "响应参数中的[JNDI上下文工厂]不能为空";
                        if (CommonValidator.isNull(jms.getRespConfig().getProviderUrl())) return "响应参数中的[连接地址]不能为空";
                        if (CommonValidator.isNull(jms.getRespConfig().getConnectionFactory())) return "响应参数中的[连接工厂/队列管理器名称]不能为空";
                        if (CommonValidator.isNull(jms.getRespConfig().getQueueName())) return "响应参数中的[队列名称]不能为空";
                    }
            } else {
                if (2 == jms.getIODirection()) {
                    if (CommonValidator.isNull(jms.getRespConfig().getJndiContextFactory())) return "响应参数中的[JNDI上下文工厂]不能为空";
                    if (CommonValidator.isNull(jms.getRespConfig().getProviderUrl())) return "响应参数中的[连接地址]不能为空";
                    if (CommonValidator.isNull(jms.getRespConfig().getConnectionFactory())) return "响应参数中的[连接工厂/队列管理器名称]不能为空";
                    if (CommonValidator.isNull(jms.getRespConfig().getQueueName())) return "响应参数中的[队列名称]不能为空";
                } else {
                    if (CommonValidator.isNull(jms.getReqConfig().getJndiContextFactory())) return "请求参数中的[JNDI上下文工厂]不能为空";
                    if (CommonValidator.isNull(jms.getReqConfig().getProviderUrl())) return "请求参数中的[连接地址]不能为空";
                    if (CommonValidator.isNull(jms.getReqConfig().getConnectionFactory())) return "请求参数中的[连接工厂/队列管理器名称]不能为空";
                    if (CommonValidator.isNull(jms.getReqConfig().getQueueName())) return "请求参数中的[队列名称]不能为空";
                }
            }

        }
        
        // As in the other checkers, only the advanced keys pass through isSpatialStr.
        Properties bc = jms.getAdvanced();
        Enumeration en = bc.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            bc.getProperty(key);
            String msg = CommonValidator.isSpatialStr(key);
            if (msg != null) return msg;
        }
        return null;
    }

    /**
     * Prints whether four sample policies match POLCY_PATTERN; by the pattern the results are
     * false, false, true, true, since the first has a space and the second has letters after
     * length:.
     */
    public static void main(String[] args) {
        System.out.println("length: unknown".matches(POLCY_PATTERN));
        System.out.println("length:a000".matches(POLCY_PATTERN));
        System.out.println("length:s=5,e=1000".matches(POLCY_PATTERN));
        System.out.println("sign:@@@@".matches(POLCY_PATTERN));
    }

    public void setRequestAdapter(String requestAdapter) {
        this.requestAdapter = requestAdapter;
    }

    public String getRequestAdapter() {
        return requestAdapter;
    }

    public void setResponseAdaprer(String responseAdaprer) {
        this.responseAdaprer = responseAdaprer;
    }

    public String getResponseAdaprer() {
        return responseAdaprer;
    }

    public void setThreadPool(String threadPool) {
        this.threadPool = threadPool;
    }

    public String getThreadPool() {
        return threadPool;
    }
    /**
     * Plain holders with no other use in the code shown.
     */
    private String serviceid;
    private String protocolid;

    public String getServiceid() {
        return serviceid;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    public String getProtocolid() {
        return protocolid;
    }

    public void setProtocolid(String protocolid) {
        this.protocolid = protocolid;
    }

    /**
     * Grid of SAP function parameters, built lazily from the SAP server config.
     */
    private DataTable  functions;
    
    public DataTable  getFunctions(){
        if(functions==null){
            functions=new DataTable(){
                 protected void init() {
                    super.init();
                    data = getSAPFunctionData();
                }
            };
        }
        return functions;
    }

    /**
     * Flattens every parameter of every function in the SAP server config into one list of rows,
     * so the function each row belongs to is not kept. A missing server config or function list
     * gives an empty list, and a function with no parameter list adds nothing. curProtocol must be
     * a SAPProtocolConfig or the cast throws.
     */
    private List getSAPFunctionData() {
        SAPServerConfig config = ((SAPProtocolConfig)curProtocol).getServerConfig();
        List<SAPFunctionParam> result = new ArrayList<SAPFunctionParam>();
        if(config==null) return result;
        List<FunctionDefinition> list = config.getFunctionList();
        if(list==null) return result;
        for(FunctionDefinition def:list){
            def.getFunctionName();
            List<ParameterDefinition> param = def.getParaList();
            if(param==null) continue;
            for(ParameterDefinition pd:param){
                SAPFunctionParam p = new SAPFunctionParam();
                p.setParamName(pd.getParamName());
                p.setType(pd.getType());
                p.setLength(pd.getLength());
                p.setOffset(pd.getOffset());
                p.setDecimals(pd.getDecimals());
                p.setFlags(pd.getFlags());
                result.add(p);
            }
        }
        return result;
    }

    public void setFunctions(DataTable functions) {
        this.functions = functions;
    }
    
}
