/*
 * Applies the container configuration that the monitoring console sends back to this node. autoRun
 * unpacks the body into a CompositeData and hands it to setConfig. setConfig registers the data
 * adapters from the adapters struct. On nodes whose type has bit 1 or bit 2 set, it also registers
 * proxy services and then saves the service manager once. The request carries an MXSD_NodeType
 * header derived from the node type. The base class is set to retry, with a maximum retry count of
 * 2, and not to always wait.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.DataAdapterManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.ProxyDeployManager;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class LoadContainerInvoker extends AbstractAutoRunInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            LoadContainerInvoker.class);

    public LoadContainerInvoker() {
        super.setAlwaysWait(false);
        super.setRetry(true);
        super.setMaxRetryCount(2);
    }

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        // Decoding is only for the debug log; if it fails, the log line is simply skipped.
        if(log.isDebugEnabled() && null != body){
            String str;
            try {
                str = new String(body, "utf-8");
                log.debug("容器Location:"+str);
            } catch (UnsupportedEncodingException e) {
            }
        }
        if (null != body) {
            NewConvertUtil util = new NewConvertUtil();
            CompositeData cd = util.unpack(body);
            // A body that does not unpack to a CompositeData is logged as an error response, and
            // nothing is configured.
            if (null != cd) {
                setConfig(cd);
            } else {
                if (log.isErrorEnabled()) {
                    log.error("错误响应结果");
                }
            }
        } else {
            if (log.isErrorEnabled()) {
                log.error("管理监控端无响应");
            }
        }
        // Returns null whatever the outcome; failures only show in the log.
        return null;
    }

    private void setConfig(CompositeData cd) {
        Array base = cd.getArray("bases");
        startBases(base);
        CompositeData adapters = cd.getStruct("adapters");
        // When AdapterList is absent, no adapters are registered; a ConfigException is logged and
        // the proxy step still runs.
        Array array = adapters.getArray("AdapterList");
        if (array != null) {
            try {
                new DataAdapterManager().registerDataAdapter(array);
            } catch (ConfigException e) {
                log.error("加载适配流程失败", e);
            }
        }

        int type = ESBConfig.getConfig().getNodeType();
        // 代理服务的消息服务端，初始化代理服务
        if ((type & 2) == 2 || (type & 1) == 1) {
            Array proxys = cd.getArray("proxyservices");
            startProxy(proxys);

        }
    }


    @SuppressWarnings("unchecked")
    private void startProxy(Array proxys) {
        if(proxys != null && proxys.size() > 0) {
            int size = proxys.size();
            for(int i = 0; i < size; i++) {
                CompositeData cd = proxys.getStruct(i);
                // Each proxy entry gives name, installerType and contents (the engine
                // configuration); projectid is optional and stays null when absent.
                String name = cd.getField("name").strValue();
                String installerType = cd.getField("installerType").strValue();
                String engineConfig = cd.getField("contents").strValue();

                Field tempProject = cd.getField("projectid");
                String projectName = null;
                if(tempProject != null) {
                    projectName = tempProject.strValue();
                }

                // An entry with no contents is logged and skipped, and the loop goes on with the
                // next entry.
                if(engineConfig == null) {
                    log.error("该代理服务的配置为空：" + name);
                } else {
                    boolean result;
                    try {
                        // A true result, a false result and an exception are all only logged, so
                        // one failed proxy does not stop the others.
                        result = ProxyDeployManager.getInstance()
                                .registerProxyService(name, engineConfig,
                                        installerType, projectName);
                        if (result) {
                            log.debug("从管理监控加载代理服务完成:" + name);
                        } else {
                            log.debug("从管理监控加载代理服务失败:" + name);
                        }
                    } catch (Exception e) {
                        log.debug("从管理监控加载代理服务失败:" + name);
                    }

                }
            }
            // The service manager is saved once after all entries, even when every registration
            // failed.
            if (proxys.size() > 0) {
                try {
                    ((LscServiceManager)ServiceFactory.createDefaultServiceFactory().getServiceManager()).save();
                } catch (ManagementException e) {
                    log.error(e,e);
                }
            }
        }
    }

    @Override
    public Properties getExtendsHeader() {
        int nodeType = ESBConfig.getConfig().getNodeType();
        String type="";
        Properties headers = new Properties();
        // Only the exact values 1 and 2 map to IN and OUT; any other type, including 3, sends an
        // empty MXSD_NodeType.
        switch (nodeType) {
            case 1:
                type = "IN";
                break;
            case 2:
                type = "OUT";
                break;
            default:
                break;
        }
        headers.put("MXSD_NodeType", type);
        return headers;
    }

    private void startBases(Array base) {
    }

}
