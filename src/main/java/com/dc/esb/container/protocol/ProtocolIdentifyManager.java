/*
 * Holds the routing tables between backend systems, their services and protocol configurations.
 * There is a two-level map from system id to service id to a pair of request and response config
 * ids, a per-service communication mode taken from the runtime connector of the request config,
 * and a per-system protocol list from which a pluggable balancer picks one. The singleton loads
 * the balancer class named by esb.protocol.loadbalance and falls back to
 * DefaultProtocolLoadBalance. Registering a mapping updates the mode first and then stores a fresh
 * pair; deletes clear pairs per protocol, service or system.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.balance.DefaultProtocolLoadBalance;
import com.dc.esb.container.protocol.balance.ILoadBalance;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 协议标识管理器
 *
 * 维护 服务与网关 的映射关系 服务与前台 的映射关系
 */
public class ProtocolIdentifyManager {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolIdentifyManager.class);

    /**
     * Created lazily by getInstance with a double-checked lock on the class.
     */
    private static ProtocolIdentifyManager instance;

    /**
     * 从系统ID到服务ID的映射，然后服务ID到协议配置的映射
     * 注，如果使用了嵌套映射，前台、后台映射关系将直接放到以服务名放到以系统ID为主Key的二级映射中
     */
    private ConcurrentHashMap<String, Map<String, String[]>> sysSerProt =
            new ConcurrentHashMap<String, Map<String, String[]>>();
    /**
     * Maps a service id to the protocol mode of its request config's connector, and is filled only
     * by changeServiceMode.
     */
    private ConcurrentHashMap<String, Integer> serviceProtocolMode =
            new ConcurrentHashMap<String, Integer>();

    /**
     * 由于service是后台配置，前台(跨前置服务)是后台的映射，所以在内存中仅保留后台的服务和网关之间的映射，同时也可以看作是前台和网关的映射
     * 后台配置关系定义如下：服务 --〉网关 映射关系
     */

    private ILoadBalance balance;

    /**
     * Maps a system id to the list given to putProtocolToSys, stored as passed without copying.
     */
    private Map<String, List<String>> mapProtocol = new HashMap<String, List<String>>();

    private static final String loadBalanceImpl = "esb.protocol.loadbalance";

    private ProtocolIdentifyManager() {
        String impl = ESBConfig.getConfig().getProperty(loadBalanceImpl);
        if (impl != null && impl.trim().length() > 0) {
            try {
                // A class that fails to load, cast or init is logged and replaced by the default
                // balancer, so balance is never null after construction.
                balance = (ILoadBalance) Class.forName(impl).newInstance();
                balance.init();
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("加载" + impl + "出现异常");
                }
                balance = new DefaultProtocolLoadBalance();
            }
        } else {
            balance = new DefaultProtocolLoadBalance();
        }
    }

    public static ProtocolIdentifyManager getInstance() {
        if (instance == null) {
            synchronized (ProtocolIdentifyManager.class) {
                if (instance == null) {
                    instance = new ProtocolIdentifyManager();
                }
            }
        }
        return instance;
    }

    /**
     * 设置系统对应的协议列表，即系统到网关的映射
     */
    public void putProtocolToSys(String sysId, List<String> protocols){
        // Replaces any earlier list for the system; getProtocol(sysID) balances over this list.
        mapProtocol.put(sysId, protocols);
    }

    /**
     * 注册后台系统服务和网关中协议定义的对应关系
     *
     * @param sysId      系统Id
     * @param serviceId  后台系统的服务Id
     * @param reqConfig  适配器的reqConfig
     * @param respConfig 适配器的respConfig
     */
    public void registerMapping(String sysId, String serviceId, String reqConfig, String respConfig) {
        log.debug("添加协议映射关系");
        // Both ids must be non-empty; otherwise the call is only logged at error level.
        if (sysId != null && sysId.length() > 0 && serviceId != null && serviceId.length() > 0) {
            // The mode is derived from the request config before the pair is stored.
            changeServiceMode(serviceId, reqConfig);
            Map<String, String[]> services = sysSerProt.get(sysId);
            if (services == null) {
                Map<String, String[]> created = new ConcurrentHashMap<String, String[]>();
                // putIfAbsent lets concurrent first registrations for one system settle on a
                // single inner map, with the losing caller adopting the winner's map.
                services = sysSerProt.putIfAbsent(sysId, created);
                if (services == null) {
                    services = created;
                }
            }
            String[] protocols = services.get(serviceId);
            // A new array replaces the old pair, so arrays already handed out by getProtocol keep
            // their old values.
            services.put(serviceId, new String[]{reqConfig, respConfig});
        } else {
            log.error("sysid = " + sysId + "   serviceId = " + serviceId);
        }
    }

    /**
     * 注册后台系统服务和网关中协议定义的对应关系
     * 内部调用registerMapping(String sysId, String serviceId, String reqConfig, String respConfig)
     *
     * @param sysId     系统Id
     * @param serviceId 后台系统的服务Id
     * @param reqConfig 适配器的reqConfig
     */
    @Deprecated
    public void registerMapping(String sysId, String serviceId, String reqConfig) {
        // The request config fills both slots, e.g. (s1, svc, cfgA) stores [cfgA, cfgA].
        registerMapping(sysId, serviceId, reqConfig, reqConfig);
    }

    /**
     * Behaves like registerMapping without logging; invalid ids are ignored silently.
     */
    public void updateMapping(String sysId, String serviceId, String reqConfig, String respConfig) {
        if (sysId != null && sysId.length() > 0 && serviceId != null && serviceId.length() > 0) {
            changeServiceMode(serviceId, reqConfig);
            Map<String, String[]> services = sysSerProt.get(sysId);
            if (services == null) {
                Map<String, String[]> created = new ConcurrentHashMap<String, String[]>();
                services = sysSerProt.putIfAbsent(sysId, created);
                if (services == null) {
                    services = created;
                }
            }
            services.put(serviceId, new String[]{reqConfig, respConfig});
        }
    }

    /**
     * 根据协议配置中心删掉一个协议的映射关系
     *
     * @param protocolID
     */
    public void deleteProtocol(String protocolID) {
        // protocolID must be non-null. Slots are cleared in place, so the service keeps an entry
        // such as [null, cfgB], and any array already returned by getProtocol sees the change; the
        // put re-stores the same array.
        for (Map.Entry<String, Map<String, String[]>> entry : sysSerProt.entrySet()) {
            Map<String, String[]> services = entry.getValue();
            if (services != null && !services.isEmpty()) {
                for (Map.Entry<String, String[]> protocolEntry : services.entrySet()) {
                    String serviceid = protocolEntry.getKey();
                    String[] protocols = protocolEntry.getValue();
                    if (protocolID.equals(protocols[0])) {
                        protocols[0] = null;
                    }
                    if (protocolID.equals(protocols[1])) {
                        protocols[1] = null;
                    }
                    services.put(serviceid, protocols);
                }
            }
        }
    }

    /**
     * 删除一个服务跟网关的映射关系
     * 注意：这里用改参数就说明是删除一个指定协议的映射关系
     *
     * @param sysid
     * @param service
     */
    public void deleteProtocolVServiceMapping(String sysid, String service, String reqConfig, String respConfig) {

        Map<String, String[]> services = sysSerProt.get(sysid);
        if (services == null) {
            return;
        }
        String[] protocols = services.get(service);
        if (protocols == null || protocols.length == 0) {
            return;
        }
        // A slot nulled by deleteProtocol only matches a null config.
        if ((protocols[0] == null ? reqConfig == null : protocols[0].equals(reqConfig))
                && (protocols[1] == null ? respConfig == null : protocols[1].equals(respConfig))) {
            services.remove(service);
        }
    }

    /**
     * 删除一个系统跟服务的映射关系
     *
     * @param sys
     * @param serviceId
     */
    public void deleteServiceVSysMapping(String sys, String serviceId) {

        Map<String, String[]> services = sysSerProt.get(sys);
        if (services != null) {
            services.remove(serviceId);
        }
    }

    public void deleteService(String serviceId) {
        for (Map.Entry<String, Map<String, String[]>> entry : sysSerProt.entrySet()) {
            Map<String, String[]> services = entry.getValue();
            // Removes the service from every system, then drops its mode.
            services.remove(serviceId);
        }
        serviceProtocolMode.remove(serviceId);
    }

    public void deleteSys(String sysName) {
        // Only the service pairs go; the per-service modes and the list from putProtocolToSys
        // stay.
        sysSerProt.remove(sysName);
    }

    /**
     * 获取此系统对应的所有协议
     *
     * @param sysID
     * @return
     */
    public List<String> getProtocolsBySys(String sysID) {
        return mapProtocol.get(sysID);
    }

    /**
     * 获取此系统经过负载均衡后选取的协议
     *
     * @param sysID
     * @return
     */
    public String[] getProtocol(String sysID) {
        List<String> protocols = getProtocolsBySys(sysID);
        if (protocols != null) {
            if (log.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder();
                for (String protocol : protocols) {
                    builder.append(protocol).append("&");
                }
                log.debug("获取系统:" + sysID + "对应的协议为:" + builder.toString());
            }
            //做过负载均衡
            String balanceProtocols = balance.loadBalance(protocols);
            if (balanceProtocols != null) {
                if (log.isDebugEnabled()) {
                    log.debug("将使用系统:" + sysID + "下的协议：" + balanceProtocols);
                }
                return balanceProtocols.split("\\|");
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("系统:" + sysID + "下未找到任何可用的协议");
        }
        return null;
    }

    /**
     * 根据系统值和serviceId值获取对应的协议值
     *
     * @param sys       系统Id
     * @param serviceId serviceId的ID
     * @return 该服务对应的协议值，为协议配置中心的ID,可以用到返回结果中的第一个协议值
     */
    public String[] getProtocol(String sys, String serviceId) {
        // Returns the stored array itself: index 0 is the request config and index 1 the response
        // config, and either may be null after deleteProtocol.
        if (sys != null && serviceId != null) {
            Map<String, String[]> services = sysSerProt.get(sys);
            String[] protocols = null;
            if (services != null) {
                protocols = services.get(serviceId);
            }
            return protocols;
        } else {
            return null;
        }
    }

    /**
     * 返回系统下面所有系统映射
     *
     * @param sys
     * @return
     */
    public Map<String, String[]> getSystemAllMapping(String sys) {
        if (sys == null) {
            return null;
        }
        // Returns the live inner map, so changes made through it alter the stored mappings.
        return sysSerProt.get(sys);
    }

    public int getServiceMode(String serviceId) {
        // The stored Integer is unboxed, so a service that never went through changeServiceMode
        // raises NullPointerException.
        return serviceProtocolMode.get(serviceId);
    }

    /**
     * 根据协议对应的连接器更新服务的通信模式，未指定协议且尚无通信模式时置为0
     *
     * @param serviceId
     * @param protocolId
     */
    public void changeServiceMode(String serviceId, String protocolId) {
        IConnector connector = null;
        int protocolMode = 0;
        // With a protocol id, the mode comes from the runtime connector and overwrites any earlier
        // mode, and nothing changes if no connector is found. Without an id, 0 is stored only when
        // the service has no mode yet, so a service already at mode 2 keeps 2.
        if (protocolId != null && protocolId.trim().length() > 0) {
            connector = ProtocolManagerContainer.getInstance().getRuntimeConnector(protocolId);
            if (connector != null) {
                protocolMode = connector.getProtocolMode();
                serviceProtocolMode.put(serviceId, protocolMode);
            }
        } else {
            Integer integer = serviceProtocolMode.get(serviceId);
            if (integer == null) {
                serviceProtocolMode.put(serviceId, protocolMode);
            }
        }

    }
}
