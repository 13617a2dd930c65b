/*
 * Uninstalls the components named in a packed admin message. The body is unpacked into a map from
 * component name to type, and the first type decides how every named component is removed. The
 * whole request fails before anything is removed if ResourceFilterFactory matches any name against
 * InnerProjectInfo.INFO for base, business or proxy services or channels. For each name the
 * service config entry, a type-specific artifact and the adaptor flow are deleted in that order.
 * The names are then repacked and handed to UndeployInvoker. A null or empty body removes nothing
 * and still returns SUCCESS.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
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
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.ProxyDeployManager;
import com.dc.esb.monitor.impls.util.UninstallUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UninstallCompInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(UninstallCompInvoker.class);

    @Override
    public byte[] invoke(final byte[] body, final Properties headers) throws AdminServiceException {
        //读取工程信息
    		String projectName = headers.getProperty("MXSD_PROJECT");
        if (body != null) {
            // The console packs the components as UninstallUtil does (name to type, one type a
            // message; a proxy's type carries its installer after a comma).
            AbstractService service = null;
            // The body goes through two unpack steps: NewConvertUtil yields the composite data,
            // and UninstallUtil turns it into the name-to-type map whose keys are the component
            // names.
            Map<String, String> comps = UninstallUtil.unpack(new NewConvertUtil().unpack(body));
            if (!comps.isEmpty()) {
                service = new AbstractService();
                service.setList(new ArrayList<String>(comps.keySet()));
                // Only the first map value is read, cut at the first comma; for example
                // "proxy,inst" gives "proxy". Every name in this message is then treated as that
                // one type.
                service.setServiceType(comps.values().iterator().next().split(",")[0]);
            }
            if (service != null) {
                List<String> services = service.getList();
                // The four checks short-circuit, and a match on any of them rejects the whole list
                // while nothing has been changed yet.
                if (ResourceFilterFactory.compare("service.base", services, InnerProjectInfo.INFO)
                        || ResourceFilterFactory.compare("service.buss", services, InnerProjectInfo.INFO)
                        || ResourceFilterFactory.compare("service.proxy", services, InnerProjectInfo.INFO)
                        || ResourceFilterFactory.compare("channel", services, InnerProjectInfo.INFO)) {

                    return FAILED;

                }
                if (services != null && services.size() > 0) {
                    //移除服务及相关的协议配置
                    for (String serviceid : services) {

                        // The service config entry is removed for every name, before the
                        // type-specific step.
                        ServiceConfigManager.getInstance().removeService(serviceid);

                        // Types are compared case-insensitively. A type other than proxy, channel,
                        // BUSS or TRANSFORMER gets only the service config and adaptor flow
                        // removal.
                        if (service.getServiceType().equalsIgnoreCase("proxy")) {
                            ProxyDeployManager.getInstance().deleteProxyService(serviceid, "false");
                        } else if (service.getServiceType().equalsIgnoreCase("channel")) {
                            ProtocolMappingManager mm = null;
                            if (projectName != null && projectName.trim().length() > 0) {
                                mm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);
                            } else {
                                mm = ProtocolMappingManager.getInstance();
                            }
                            // The channel mapping is deleted before the channel itself.
                            mm.deleteChannelMapping(serviceid);
                            ChannelControler.instance.deleteChannel(serviceid);
                        } else if ("BUSS".equalsIgnoreCase(service.getServiceType())) {
                            ProtocolMappingManager mm = null;
                            if (projectName != null && projectName.trim().length() > 0) {
                                mm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);
                            } else {
                                mm = ProtocolMappingManager.getInstance();
                            }
                            // A ConfigException from the mapping deletion is only logged, so the
                            // loop still removes the adaptor flow and goes on to the next name.
                            try {
                                mm.deleteServiceMapping(serviceid);
                            } catch (ConfigException e) {
                                log.error(e);
                            }
                        } else if ("TRANSFORMER".equalsIgnoreCase(service.getServiceType())) {
                            TransformConfig transformConfig = TransformConfig.getInstance();
                            // When no TransformConfig instance exists, the transform step is
                            // skipped without an error.
                            if (transformConfig != null) {
                                try {
                                    transformConfig.deleteTransformService(serviceid);
                                } catch (ConfigException e) {
                                    log.error(e);
                                }
                            }
                        }
                        // The adaptor flow is removed for every name, whatever its type.
                        this._remove(serviceid);
                    }

                    // UndeployInvoker reads the names as UndeploySvc packs them: the array
                    // deploys, a contributionname each.
                    Array deploys = new Array();
                    // Each name becomes a struct with a single string field of declared length 20,
                    // under the key contributionname.
                    for (String serviceid : services) {
                        CompositeData unit = new CompositeData();
                        Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
                        name.setValue(serviceid);
                        unit.addField("contributionname", name);
                        deploys.addStruct(unit);
                    }
                    CompositeData uninstall = new CompositeData();
                    uninstall.addArray("deploys", deploys);
                    // UndeployInvoker's reply is not checked, so this method returns SUCCESS
                    // whatever the undeploy result is.
                    new UndeployInvoker().invoke(new NewConvertUtil().pack(uninstall), headers);
                }
            }

        }
        return SUCCESS;
    }

    /**
     * Deletes the adaptor flow for one name. A ConfigException is logged and not rethrown, so one
     * failure does not stop the remaining names.
     */
    private void _remove(String name) {
        try {
            AdaptorFlowConfig.getInstance().deleteFlow(name);
            if (log.isInfoEnabled()) log.info("卸载适配" + name + "成功");
        } catch (ConfigException e) {
            log.error("卸载适配" + name + "失败");

        }
    }
}
