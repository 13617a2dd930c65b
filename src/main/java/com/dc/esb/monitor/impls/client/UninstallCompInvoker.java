package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.adaptor.frame.AdaptorFlowConfig;
import com.dc.esb.container.channelcontrol.ChannelControler;
import com.dc.esb.container.databinding.TransformConfig;
import com.dc.esb.container.launcher.sarload.ResourceFilterFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.InnerProjectInfo;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.util.ProxyDeployManager;
import com.dc.messageclient.impl.jms.util.ByteArrayInputStream;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

public class UninstallCompInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(UninstallCompInvoker.class);

    @Override
    public byte[] invoke(final byte[] body, final Properties headers) throws AdminServiceException {
        //读取工程信息
    		String projectName = headers.getProperty("MXSD_PROJECT");
        if (body != null) {
            AbstractService service = null;
            try {
                ObjectInputStream ois = new ObjectInputStream(
                        new ByteArrayInputStream(body)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        Class<?> cls = super.resolveClass(desc);
                        if (!isAllowedClass(cls)) {
                            throw new InvalidClassException(desc.getName(), "unsupported class in service description");
                        }
                        return cls;
                    }
                };
                service = (AbstractService) ois.readObject();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (service != null) {
                List<String> services = service.getList();
                if (ResourceFilterFactory.compare("service.base", services, InnerProjectInfo.INFO)
                        || ResourceFilterFactory.compare("service.buss", services, InnerProjectInfo.INFO)
                        || ResourceFilterFactory.compare("service.proxy", services, InnerProjectInfo.INFO)
                        || ResourceFilterFactory.compare("channel", services, InnerProjectInfo.INFO)) {

                    return FAILED;

                }
                if (services != null && services.size() > 0) {
                    //移除服务及相关的协议配置
                    for (String serviceid : services) {

                        ServiceConfigManager.getInstance().removeService(serviceid);

                        if (service.getServiceType().equalsIgnoreCase("proxy")) {
                            ProxyDeployManager.getInstance().deleteProxyService(serviceid, "false");
                        } else if (service.getServiceType().equalsIgnoreCase("channel")) {
                            ProtocolMappingManager mm = null;
                            if (projectName != null && projectName.trim().length() > 0) {
                                mm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);
                            } else {
                                mm = ProtocolMappingManager.getInstance();
                            }
                            mm.deleteChannelMapping(serviceid);
                            ChannelControler.instance.deleteChannel(serviceid);
                        } else if ("BUSS".equalsIgnoreCase(service.getServiceType())) {
                            ProtocolMappingManager mm = null;
                            if (projectName != null && projectName.trim().length() > 0) {
                                mm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);
                            } else {
                                mm = ProtocolMappingManager.getInstance();
                            }
                            try {
                                mm.deleteServiceMapping(serviceid);
                            } catch (ConfigException e) {
                                log.error(e);
                            }
                        } else if ("TRANSFORMER".equalsIgnoreCase(service.getServiceType())) {
                            TransformConfig transformConfig = TransformConfig.getInstance();
                            if (transformConfig != null) {
                                try {
                                    transformConfig.deleteTransformService(serviceid);
                                } catch (ConfigException e) {
                                    log.error(e);
                                }
                            }
                        }
                        this._remove(serviceid);
                    }

                    byte[] uninstall = null;
                    try {
                        uninstall = new Gson().toJson(services).getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    new UndeployInvoker().invoke(uninstall, headers);
                }
            }

        }
        return SUCCESS;
    }

    private static boolean isAllowedClass(Class<?> cls) {
        while (cls.isArray()) {
            cls = cls.getComponentType();
        }
        if (cls.isPrimitive() || AbstractService.class.isAssignableFrom(cls)) {
            return true;
        }
        String pkg = packageOf(cls.getName());
        return "java.lang".equals(pkg) || "java.util".equals(pkg)
                || pkg.equals(packageOf(AbstractService.class.getName()));
    }

    private static String packageOf(String className) {
        int idx = className.lastIndexOf('.');
        return idx < 0 ? "" : className.substring(0, idx);
    }

    private void _remove(String name) {
        try {
            AdaptorFlowConfig.getInstance().deleteFlow(name);
            if (log.isInfoEnabled()) log.info("卸载适配" + name + "成功");
        } catch (ConfigException e) {
            log.error("卸载适配" + name + "失败");

        }
    }
}
