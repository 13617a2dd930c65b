/*
 * Registers or removes adapter flows based on a console message that comes in one of three forms,
 * checked in order. First is a delete named by header. Next is a packed template list, sent when
 * no action header is set. Last is a UTF-8 JSON list of FlowResource, handled according to
 * MXSD_ACTION. Every delete is refused with FAILED when a flow name matches the adapterFlow filter
 * for the inner project.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.launcher.sarload.ResourceFilterFactory;
import com.dc.esb.container.launcher.sarload.impl.AdapterFlowSarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.InnerProjectInfo;
import com.dc.esb.monitor.impls.util.DataAdapterManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.project.bean.FlowResource;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class UpdateAdapterTemplateInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateAdapterTemplateInvoker.class);

    @Override
    public byte[] invoke(byte[] pack, Properties properties) throws AdminServiceException {
        String type = properties.getProperty("MXSD_ACTION");
        // the console's delete (AdapterTemplateSvc._doNotify): the flow named, with an empty body
        if ("DEL".equals(properties.getProperty("MXSD_OPERATOR_TYPE"))) {
            String flowName = properties.getProperty("MXSD_flowName");
            if (ResourceFilterFactory.compare("adapterFlow", Collections.singletonList(flowName), InnerProjectInfo.INFO)) {
                return FAILED;
            }
            new DataAdapterManager().removeDataAdapter(flowName);
            return SUCCESS;
        }
        // the console's template (AdapterTemplateSvc.doNotify), packed as DataAdapterPackUtil packs it
        if (type == null && pack != null && pack.length > 0) {
            try {
                new DataAdapterManager().registerDataAdapter(new NewConvertUtil().unpack(pack).getArray("AdapterList"));
                return SUCCESS;
            } catch (Exception e) {
                log.error("更新适配流程失败", e);
                return FAILED;
            }
        }
        //解析报文，按操作类型注册或删除适配流程
        if (pack != null) {
            String jsonBody = null;
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below is not
                // reached in practice.
                jsonBody = new String(pack, "utf-8");
                if (log.isDebugEnabled()) {
                    log.debug("识别流程实现类报文为：" + jsonBody);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            List<FlowResource> list = (List) new Gson().fromJson(jsonBody, new TypeToken<List<FlowResource>>() {
            }.getType());

            if (list.size() > 0) {
                // The action is compared case-insensitively. ADAPTOR_UPDATE registers the whole
                // list, and any action other than it or delete changes nothing but still returns
                // SUCCESS.
                if (type.equalsIgnoreCase("ADAPTOR_UPDATE")) {
                    new AdapterFlowSarParser().registerDatapter(list);
                }
                if (type.equalsIgnoreCase("delete")) {
                    // If any one name matches the filter, the whole list is refused and no flow is
                    // removed.
                    if (filter(list)) {
                        return FAILED;
                    } else {
                        for (FlowResource flowResource : list) {
                            String flowName = flowResource.getResourceName();
                            new DataAdapterManager().removeDataAdapter(flowName);
                        }
                    }

                }
            }


            return SUCCESS;
        } else {
            // A null body that is not a DEL request is reported as FAILED.
            return FAILED;
        }
    }

    /**
     * Collects the resource names of the list and returns true when the adapterFlow filter matches
     * them.
     */
    private boolean filter(final List<FlowResource> list) {
        List<String> flows = new ArrayList<String>();
        for (FlowResource resource : list) {
            flows.add(resource.getResourceName());
        }
        return ResourceFilterFactory.compare("adapterFlow", flows, InnerProjectInfo.INFO);

    }
}
