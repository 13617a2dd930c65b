/*
 * Loads the protocol health-detection settings once, through a lazily built singleton, and exposes
 * them as ready objects. getConfig creates the instance and, unless the node type is 2, calls
 * loadFromLocal. That method reads either the main properties file or its autobak copy, depending
 * on esb.management. When the open switch is on, it fills per-protocol filter and sender maps, the
 * analysis policy and the reply signals, using built-in defaults for blank entries and creating
 * named classes by reflection otherwise. setProperty and saveToLocal change the raw properties and
 * write them back to the autobak copy.
 */
package com.dc.esb.container.protocol.health.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.core.protocol.ProtocolType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.impl.io.DefaultHTTPMsgFilter;
import com.dc.esb.container.protocol.health.impl.io.DefaultHTTPMsgSender;
import com.dc.esb.container.protocol.health.impl.io.DefaultJMSMsgFilter;
import com.dc.esb.container.protocol.health.impl.io.DefaultJMSMsgSender;
import com.dc.esb.container.protocol.health.impl.io.DefaultMOMMsgFilter;
import com.dc.esb.container.protocol.health.impl.io.DefaultMOMMsgSender;
import com.dc.esb.container.protocol.health.impl.io.DefaultTCPMsgFilter;
import com.dc.esb.container.protocol.health.impl.io.DefaultTCPMsgSender;
import com.dc.esb.container.protocol.health.interfaces.IAnalysisPolicy;
import com.dc.esb.container.protocol.health.interfaces.Signal;
import com.dc.esb.container.protocol.health.interfaces.io.IMsgFilter;
import com.dc.esb.container.protocol.health.interfaces.io.IMsgSender;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * 这个类完成对安装目录下protocol/protocol_dectect.properties配置文件的加载，
 * 并且在使用时直接通过getConfig()方法拿到。配置包括以下内容：
 *   1: esb.container.detect.open 是否开启健康度探测机制
 *   2: esb.container.detect.tcp.filter TCP协议的信号过滤器类名
 *   3: esb.container.detect.http.filter HTTP协议的信号过滤器类名
 *   4: esb.container.detect.mom.filter MOM协议的信号过滤器类名
 *   5: esb.container.detect.jms.filter JMS协议的信号过滤器类名
 *   6: esb.container.detect.tcp.sender TCP协议的回复信号发送器类名
 *   7: esb.container.detect.http.sender HTTP协议的回复信号发送器类名
 *   8: esb.container.detect.mom.sender MOM协议的回复信号发送器类名
 *   9: esb.container.detect.jms.sender JMS协议的回复信号发送器类名
 *  10: esb.container.detect.analysis.policy 健康度计算的分析算法
 *  11: esb.container.detect.signal.success 调用成功信号
 *  12: esb.container.detect.signal.failure 调用失败信号
 *  
 */
public class PHealthDetConfig {
    
    /**
     * One file name shared by the main file and the autobak copy.
     */
    private static final String filename = "protocol_dectect.properties";
    private final static String _tcpFilter = "esb.container.detect.tcp.filter";        //$NON-NLS-1$
    private final static String _httpFilter = "esb.container.detect.http.filter";     //$NON-NLS-1$
    private final static String _momFilter = "esb.container.detect.mom.filter";       //$NON-NLS-1$
    private final static String _jmsFilter = "esb.container.detect.jms.filter";       //$NON-NLS-1$
    private final static String _tcpSender = "esb.container.detect.tcp.sender";       //$NON-NLS-1$
    private final static String _httpSender = "esb.container.detect.http.sender";     //$NON-NLS-1$
    private final static String _momSender = "esb.container.detect.mom.sender";       //$NON-NLS-1$
    private final static String _jmsSender = "esb.container.detect.jms.sender";       //$NON-NLS-1$
    private final static String _openDetect = "esb.container.detect.open";      //$NON-NLS-1$
    private final static String _policy = "esb.container.detect.analysis.policy";   //$NON-NLS-1$
    private final static String _successSignal = "esb.container.detect.signal.success";     //$NON-NLS-1$
    private final static String _failureSignal = "esb.container.detect.signal.failure";     //$NON-NLS-1$
    /**
     * Key for the probe request signal, which falls back to DEFAULT_DETECT_MSG.
     */
    private final static String _reqSignal = "esb.container.detect.request.signal"; //$NON-NLS-1$
    /**
     * Key for the ESBStateAwared switch, which is read only when detection is open.
     */
    private final static String _ESBStateAwared = "esb.container.detect.ESBStateAwared";   //$NON-NLS-1$

    /**
     * Backup copy under <installRoot>/protocol/autobak. It is read when esb.management is false,
     * and it is the only file saveToLocal writes.
     */
    private final static String autobakPath = ESBConfig.getConfig().getInstallRoot() + "/protocol/" + "autobak" + File.separator + filename;
    /**
     * Main file, read when esb.management is true or not set.
     */
    private final static String Path = ESBConfig.getConfig().getInstallRoot() + "/protocol/" + filename;
    /**
     * Raw properties: loadFromLocal fills them, and getProperty, setProperty and saveToLocal share
     * them.
     */
    private Properties props = new Properties();
    
    /**
     * Filled only while loading with open set; otherwise every lookup returns null.
     */
    private HashMap<ProtocolType, IMsgFilter> filters = new HashMap<ProtocolType, IMsgFilter>();
    private HashMap<ProtocolType, IMsgSender> senders = new HashMap<ProtocolType, IMsgSender>();
    private boolean open = false;
    /**
     * Stays null until an open configuration loads a policy.
     */
    private IAnalysisPolicy policy = null;
    private Signal signal = null;
    private String reqSignal = null;
    private boolean ESBStateAwared = false;
    private static final MyLog log = MyLogHelper.getFactory().getLog(PHealthDetConfig.class);
    /**
     * Volatile, so the double-checked locking in getConfig publishes a fully loaded instance.
     */
    private static volatile PHealthDetConfig config = null;
    
    /**
     * Uses double-checked locking. The instance is fully loaded in a local variable before it is
     * published to config, so other threads only see it afterwards. A load error is logged, but
     * the partly loaded instance is still kept, so the load is not retried.
     */
    public static PHealthDetConfig getConfig() {
        if(config == null) {
            synchronized (PHealthDetConfig.class) {
                if(config == null) {
                    PHealthDetConfig c = new PHealthDetConfig();
                    // 节点类型为2时不从本地加载配置文件
                    int nodeType = ESBConfig.getConfig().getNodeType();
                    // On node type 2 nothing is read, so open stays false and the filters,
                    // senders, policy and signals stay empty or null.
                    if (nodeType != 2) {
                        try {
                            c.loadFromLocal();
                        } catch (ConfigException e) {
                            e.printStackTrace();
                            log.error("Load " + ESBConfig.getConfig().getInstallRoot() + "/protocol/" + filename + " failed.", e);
                        }
                    }
                    config = c;
                }
            }
        }
        return config;
    }
    
    /**
     * Private, so instances come only from getConfig.
     */
    private PHealthDetConfig() {
    }
    
    /**
     * 获得对应协议类型的信号探测
     * @param ptype
     * @return
     */
    public IMsgFilter getFilter(ProtocolType ptype) {
        // Null when detection is closed, or when loading stopped on an earlier protocol's class
        // before reaching this one.
        return filters.get(ptype);
    }
    
    /**
     * 获得对应协议类型的信号回复器
     * @param ptype
     * @return
     */
    public IMsgSender getSender(ProtocolType ptype) {
        return senders.get(ptype);
    }
    
    /**
     * 判断是否启动了容器的健康度探测机制
     * @return
     */
    public boolean isOpen() {
        // False unless esb.container.detect.open is "true" in any letter case, a properties file
        // was read, and every configured class loaded.
        return open;
    }
    
    /**
     * 从文件系统中载入配置文件
     * @throws ConfigException
     */
    public void loadFromLocal() throws ConfigException {
        // Reads the file into props, then derives the typed settings. Read errors are only
        // printed, which leaves props empty so open ends up false.
        FileInputStream fis = null;
        try {

            // A missing esb.management property counts as "true".
            String esb_management = ESBConfig.getConfig().getProperty("esb.management", "true");
            if (esb_management != null && esb_management.equalsIgnoreCase("true")) {
                fis = new FileInputStream(Path);
            } else if (esb_management != null && esb_management.equalsIgnoreCase("false")) {
                // With management off, only the autobak copy is read.
                File file = new File(autobakPath);
                if (!file.exists()) {
                    // Returns before open and the other settings are derived, so they all keep
                    // their initial values.
                    return;
                }
                fis = new FileInputStream(file);
            }


            // fis is null when esb.management is neither "true" nor "false" in any case, which
            // leaves props empty.
            if (fis != null) {
                props.load(fis);
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Matches "true" ignoring case, e.g. "TRUE" opens detection; a missing value or any other
        // text closes it.
        open = "true".equalsIgnoreCase(props.getProperty(_openDetect));
        if(log.isInfoEnabled()) {
            log.info("Protocol health dectector switch is: open!");
        }
        if(open) {
            // Unlike open, this needs exactly lowercase "true", so "TRUE" gives false.
            ESBStateAwared = "true".equals(props.getProperty(_ESBStateAwared));
            
            if(log.isDebugEnabled()) {
                log.debug("Load ESBStateAwared property: " + ESBStateAwared);
            }
            
            reqSignal = props.getProperty(_reqSignal);
            // A blank or missing value falls back to DEFAULT_DETECT_MSG.
            reqSignal = (reqSignal == null || reqSignal.equals("") ? DetectConstants.DEFAULT_DETECT_MSG : reqSignal);
            
            if(log.isDebugEnabled()) {
                log.debug("Load detect request signal: " + reqSignal);
            }
            
            // TCP
            String tcpFilter = props.getProperty(_tcpFilter);
            // Each protocol follows the same rule. A blank or missing class name selects the
            // built-in default; otherwise cast2Filter creates the named class, and if that fails
            // the rest of the load is abandoned.
            if(tcpFilter == null || tcpFilter.equals("")) {
                filters.put(ProtocolType.TCP, new DefaultTCPMsgFilter());
            } else {    
                filters.put(ProtocolType.TCP, cast2Filter(tcpFilter));
            }
            if(log.isDebugEnabled()) {
                log.debug("Load TCP message filter: " + filters.get(ProtocolType.TCP));
            }
            
            // HTTP
            String httpFilter = props.getProperty(_httpFilter);
            if(httpFilter == null || httpFilter.equals("")) {
                filters.put(ProtocolType.HTTP, new DefaultHTTPMsgFilter());
            } else {
                filters.put(ProtocolType.HTTP, cast2Filter(httpFilter));
            }
            if(log.isDebugEnabled()) {
                log.debug("Load HTTP message filter: " + filters.get(ProtocolType.HTTP));
            }
            
            // MOM
            String momFilter = props.getProperty(_momFilter);
            if(momFilter == null || momFilter.equals("")) {
                filters.put(ProtocolType.MOM, new DefaultMOMMsgFilter());
            } else {
                filters.put(ProtocolType.MOM, cast2Filter(momFilter));
            }
            if(log.isDebugEnabled()) {
                log.debug("Load MOM message filter: " + filters.get(ProtocolType.MOM));
            }
            
            
            // JMS
            String jmsFilter = props.getProperty(_jmsFilter);
            if(jmsFilter == null || jmsFilter.equals("")) {
                filters.put(ProtocolType.JMS, new DefaultJMSMsgFilter());
            } else {
                filters.put(ProtocolType.JMS, cast2Filter(jmsFilter));
            }
            if(log.isDebugEnabled()) {
                log.debug("Load JMS message filter: " + filters.get(ProtocolType.JMS));
            }
            
            // TCP
            String tcpSender = props.getProperty(_tcpSender);
            // Senders follow the filter rule. A failure here leaves all four filters in place but
            // sets open to false.
            if(tcpSender == null || tcpSender.equals("")) {
                senders.put(ProtocolType.TCP, new DefaultTCPMsgSender());
            } else {
                senders.put(ProtocolType.TCP, cast2Sender(tcpSender));
            }
            if(log.isDebugEnabled()) {
                log.debug("Load TCP message sender: " + senders.get(ProtocolType.TCP));
            }
            
            // HTTP
            String httpSender = props.getProperty(_httpSender);
            if(httpSender == null || httpSender.equals("")) {
                senders.put(ProtocolType.HTTP, new DefaultHTTPMsgSender());
            } else {
                senders.put(ProtocolType.HTTP, cast2Sender(httpSender));
            }
            if(log.isDebugEnabled()) {
                log.debug("Load HTTP message sender: " + senders.get(ProtocolType.HTTP));
            }
            
            // MOM
            String momSender = props.getProperty(_momSender);
            if(momSender == null || momSender.equals("")) {
                senders.put(ProtocolType.MOM, new DefaultMOMMsgSender());
            } else {
                senders.put(ProtocolType.MOM, cast2Sender(momSender));
            }
            if(log.isDebugEnabled()) {
                log.debug("Load MOM message sender: " + senders.get(ProtocolType.MOM));
            }
            
            // JMS
            String jmsSender = props.getProperty(_jmsSender);
            if(jmsSender == null || jmsSender.equals("")) {
                senders.put(ProtocolType.JMS, new DefaultJMSMsgSender());
            } else {
                senders.put(ProtocolType.JMS, cast2Sender(jmsSender));
            }
            if(log.isDebugEnabled()) {
                log.debug("Load JMS message sender: " + senders.get(ProtocolType.JMS));
            }
            
            // health analysis policy
            String policy = props.getProperty(_policy);
            // A blank or missing policy name selects DefaultAnalysisPolicy.
            if(policy == null || policy.equals("")) {
                this.policy = new DefaultAnalysisPolicy();
            } else {
                try {
                    // The class needs a public no-argument constructor. A missing class, or one
                    // that does not implement IAnalysisPolicy, also lands in the catch.
                    Class clz = Class.forName(policy);
                    this.policy = (IAnalysisPolicy) clz.newInstance();
                } catch(Exception e) {
                    // Clears open before throwing, so dectect treats detection as off even though
                    // getConfig keeps this instance.
                    open = false;
                    throw new ConfigException(e);
                }
            }
            if(log.isDebugEnabled()) {
                log.debug("Load analysis policy: " + this.policy);
            }
            
            // successed signal && failured signal
            String sSignal = props.getProperty(_successSignal);
            // Blank or missing signal names fall back to the DetectConstants values.
            sSignal = (sSignal == null || sSignal.equals("") ? DetectConstants.SUCCESS_SIGNAL : sSignal);
            
            String fSignal = props.getProperty(_failureSignal);
            fSignal = (fSignal == null || fSignal.equals("") ? DetectConstants.FAILURE_SIGNAL : fSignal);
            
            // Signal takes the failure signal first, then the success signal.
            this.signal = new Signal(fSignal, sSignal);
            
            if(log.isDebugEnabled()) {
                log.debug("Load returned signal: " + this.signal);
            }
        }
    }
    
    /**
     * 返回健康度分析策略
     * @return
     */
    public IAnalysisPolicy getAnalysisPolicy() {
        // Null unless detection is open and the policy loaded.
        return policy;
    }
    
    /**
     * 返回可以的有效回复信号
     * @return
     */
    public Signal getReturnedSignal() {
        // Null unless the load reached the signal step with detection open.
        return this.signal;
    }
    
    public String getRequestSignal() {
        // Null when detection is closed.
        return this.reqSignal;
    }
    
    /**
     * 判断是否需要探测后台应用服务的可用性
     * @return
     */
    public boolean isESBStateAwared() {
        return ESBStateAwared;
    }
    
    /**
     * Creates the named class through its no-argument constructor. Any failure, including a class
     * that is not an IMsgFilter, turns detection off and is rethrown as a ConfigException.
     */
    private IMsgFilter cast2Filter(String classname) throws ConfigException {
        IMsgFilter filter = null;
        try {
            Class clz = Class.forName(classname);
            filter = (IMsgFilter) clz.newInstance();
            return filter;
        } catch(Exception e) {
            e.printStackTrace();
            open = false;
            throw new ConfigException(e);
        }
    }
    
    /**
     * Works like cast2Filter, but for IMsgSender classes.
     */
    private IMsgSender cast2Sender(String classname) throws ConfigException {
        IMsgSender sender = null;
        try {
            Class clz = Class.forName(classname);
            sender = (IMsgSender) clz.newInstance();
            return sender;
        } catch(Exception e) {
            e.printStackTrace();
            open = false;
            throw new ConfigException(e);
        }
    }
    
    /**
     * Reads the raw value. The typed fields are derived only in loadFromLocal, so values set
     * through setProperty do not change them.
     */
    public String getProperty(String key) {
        return props.getProperty(key);
    }
    
    /**
     * Changes only props; the change lasts only if saveToLocal writes it.
     */
    public void setProperty(String key, String value) {
        props.setProperty(key, value);
    }
    
    /**
     * 将当前配置保存到已存在的本地备份文件
     */
    public void saveToLocal() {
        // Overwrites the autobak file only if it already exists; a missing file is not created.
        // I/O errors are printed and swallowed.
        FileOutputStream fos = null;
        try {
            File file = new File(autobakPath);
            if (file.exists()) {
                fos = new FileOutputStream(file);
                props.save(fos, "");
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
