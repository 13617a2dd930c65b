/*
 * Turns a packed CompositeData message into registered services. autoRun reads each entry of the
 * "dynamic" array and gets a service manager for it: a per-project factory when a project id is
 * present, otherwise the container-wide factory. It then builds a ServiceCell through
 * loadServiceImpl, registers the cell and saves the manager. Each entry is handled on its own, so
 * one failing entry is logged and the loop goes on. The method always returns null.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.IBusinessService;
import com.dc.esb.container.core.sclite.IProxyService;
import com.dc.esb.container.deployment.impl.lsc.LscServiceFactory;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.deployment.impl.lsc.ServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.util.Properties;

/**
 * Registers services received from the management monitor.
 *
 */
public class LoadDynamicInvoker extends AbstractAutoRunInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(LoadDynamicInvoker.class);
    private static final String DEFAULT_BUSI_IMPL = "com.dc.esb.container.service.DefaultBusinessService";
    private static final String DEFAULT_BASE_XML2XML_IMPLC = "com.dc.esb.container.databinding.xml.XML2XMLService";
    private static final String DEFAULT_BASE_SDO2SDO_IMPLC = "com.dc.esb.container.databinding.sdo.SDO2SDOService";
    public static final String DEFAULT_PROXY_IMPLC = "com.dc.esb.container.service.DefaultProxyService";

    /**
     * Sets the inherited invoker flags: no always-wait, retry enabled, and at most 5 retries.
     */
    public LoadDynamicInvoker() {
        super.setAlwaysWait(false);
        super.setRetry(true);
        super.setMaxRetryCount(5);
    }

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        LscServiceManager manager = null;
        try {
            // A failure while unpacking or reading the array is caught by the outer catch, which
            // logs it and returns null.
            CompositeData cd = new NewConvertUtil().unpack(body);
            Array array = cd.getArray("dynamic");
            // A missing or empty "dynamic" array registers nothing.
            if (array != null && array.size() > 0) {
                int len = array.size();
                for (int i = 0; i < len; i++) {
                    CompositeData cd2 = array.getStruct(i);
                    String serviceId = cd2.getField("serviceid").strValue();
                    String serviceType = cd2.getField("servicetype").strValue();
                    // Only transformtype is checked for absence. serviceid, servicetype and
                    // serviceImpl are read with strValue() directly.
                    String transType = cd2.getField("transformtype") == null ? null : cd2.getField("transformtype")
                            .strValue();
                    String serviceImpl = cd2.getField("serviceImpl").strValue();
                    Field tempProject = cd2.getField("projectid");
                    String projectName = null;
                    if (tempProject != null) {
                        projectName = tempProject.strValue();
                    }
                    try {
                        // A blank or missing projectid selects the factory named by the
                        // "esb.containertype" config property.
                        if (projectName != null && projectName.trim().length() > 0) {
                            manager = (LscServiceManager) getSvcFactoryByProject(projectName).getServiceManager();
                        } else {
                            manager = (LscServiceManager) ServiceFactory.createServiceFactory(
                                    ESBConfig.getConfig().getProperty("esb.containertype")).getServiceManager();
                        }

                    } catch (ManagementException e1) {
                        log.error(e1, e1);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("开始从管理监控加载服务[" + serviceId + "]");
                    }
                    // Registration and save sit in their own try, so an exception here skips only
                    // this entry. save() runs once per entry.
                    try {
                        manager.registerService(loadServiceImpl(serviceId, serviceType, transType, serviceImpl), false);
                        manager.save();
                    } catch (Exception e) {
                        log.error(e, e);
                    }
                }
            }
        } catch (Exception e) {
            log.debug("从管理监控加载服务失败！");
            log.error(e, e);
        }
        return null;
    }

    /**
     * Picks the implementation class, interface and ServiceType from serviceType, ignoring case.
     * An unrecognised type leaves impl and interface as empty strings and the type as BASE.
     */
    private IServiceCell loadServiceImpl(String serviceid, String serviceType, String transType, String serviceImpl) {
        IServiceCell cell = new ServiceCell();
        ServiceType st = ServiceType.BASE;
        String defaultImpl = "";
        String defaultInterface = "";
        if ("BUSS".equalsIgnoreCase(serviceType)) {
            String implStr = ESBConfig.getConfig().getProperty("default.busi.impl");
            // For BUSS the precedence is a non-blank serviceImpl, then the "default.busi.impl"
            // property, then DEFAULT_BUSI_IMPL.
            if (serviceImpl != null && serviceImpl.trim().length() > 0)
                defaultImpl = serviceImpl;
            else {
                if (implStr == null || implStr.equals(""))
                    defaultImpl = DEFAULT_BUSI_IMPL;
                else
                    defaultImpl = implStr;
            }
            defaultInterface = IBusinessService.class.getName();
            st = ServiceType.BUSINESS;
        }
        if ("BASE".equalsIgnoreCase(serviceType)) {
            // Example for BASE with a blank serviceImpl: transType "XML2XMLService" yields the
            // XML2XML class, while any other or null transType leaves defaultImpl empty and falls
            // to the SDO2SDO class. A non-blank serviceImpl overrides both.
            if (null != transType && "XML2XMLService".equals(transType)) {
                defaultImpl = DEFAULT_BASE_XML2XML_IMPLC;
            }

            if (serviceImpl != null && serviceImpl.trim().length() > 0)
                defaultImpl = serviceImpl;
            else if (defaultImpl.length() == 0) {
                defaultImpl = DEFAULT_BASE_SDO2SDO_IMPLC;
            }
            defaultInterface = IBaseService.class.getName();
            st = ServiceType.BASE;

        }
        // PROXY ignores serviceImpl. Only "default.proxybusi.impl" or DEFAULT_PROXY_IMPLC is used.
        if ("PROXY".equalsIgnoreCase(serviceType)) {
            String implStr = ESBConfig.getConfig().getProperty("default.proxybusi.impl");
            if (implStr == null || implStr.equals(""))
                defaultImpl = DEFAULT_PROXY_IMPLC;
            else
                defaultImpl = implStr;
            defaultInterface = IProxyService.class.getName();
            st = ServiceType.PROXY;
        }

        cell.setServiceName(serviceid);
        // Every cell built here is marked contribution "dynamic" with version "0".
        cell.setServiceProperty("contribution", "dynamic");
        cell.setServiceProperty("interface", defaultInterface);
        cell.setServiceProperty("impl", defaultImpl);
        cell.setServiceProperty("serviceType", st);
        cell.setServiceProperty("version", "0");
        return cell;
    }

    /**
     * Reuses the factory cached in LscManagerContainer under the project name. On a miss it
     * creates one, sets its project and caches it, so later entries for the same project share it.
     */
    private ServiceFactory getSvcFactoryByProject(String projectName) throws ManagementException {
        LscServiceFactory factory = null;
        LscManagerContainer container = LscManagerContainer.getInstance();
        factory = container.getServiceFactory(projectName);

        if (factory == null) {
            factory = ServiceFactory.createProjectServiceFactory(projectName);
            factory.setProject(projectName);
            container.addServiceFactroy(projectName, factory);
        }

        return factory;
    }
}
