/*
 * Handles a dual-async binding update in one of two ways, chosen by a header. When
 * MXSD_ADMIN_MESSAGE_REQUEST is "true" in any letter case, the body is read as a UTF-8 node
 * location and its node type is looked up. The binding definitions that ProtocolManager allows for
 * that type are then packed, with an empty protocol list, into the byte reply. Any other request
 * is relayed unchanged to SystemAdminService through ConsumerClient, and that service's reply is
 * returned. Every caught failure is logged and leads to a null result.
 */
package com.dc.esb.monitor.view.dualAsyn.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.view.dualAsyn.protocol.PackHelper;
import com.dc.esb.monitor.view.dualAsyn.protocol.ProtocolManager;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.InvokerDesc;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

@InvokerDesc(code = "DUAL_UPADATE_BINDING", type = "Server", description = "DualAsyn Update ServiceBinding")
public class UpdateDualAsynBindingInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateDualAsynBindingInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {

        // admin request: answer locally with the binding definitions usable by the requesting node
        if (headers.getProperty("MXSD_ADMIN_MESSAGE_REQUEST") != null &&
                headers.getProperty("MXSD_ADMIN_MESSAGE_REQUEST").equalsIgnoreCase("true")) {
            ProtocolManager manager = ProtocolManager.getInstance();

            //获得请求进行更新的节点号
            String location;

            try {
                location = new String(body, "utf8");
                if (location == null)
                    return null;

                // -1 means the node type could not be determined
                int nodeType = DBProcessHelper.getNodeType(location);
                if (nodeType == -1) {
                    if (log.isWarnEnabled())
                        log.warn("无法识别的节点:" + location);
                    return null;
                }


                // The keys of this map are bind types; each key is checked against the node type
                // so that only the definitions this node may use are sent back.
                Map<String, BindingDefine> defines = manager.getBindTypeDefine();
                List<BindingDefine> list = new ArrayList<BindingDefine>();

                // A null or empty map is not an error: the reply is still packed, with an empty
                // LOAD_DEFINE list.
                if (defines != null && defines.size() > 0) {
                    Iterator<String> types = defines.keySet().iterator();
                    String bindType;

                    while (types.hasNext()) {
                        bindType = types.next();
                        if (manager.canbeUsed(bindType, nodeType))
                            list.add(defines.get(bindType));
                    }
                }

                // Nothing is ever added to serviceList, so LOAD_PROTOCOL always goes out empty;
                // the receiver gets both keys either way.
                List<AbstractService> serviceList = new ArrayList<AbstractService>();
                Map<String, List> map = new HashMap<String, List>();
                map.put("LOAD_DEFINE", list);
                map.put("LOAD_PROTOCOL", serviceList);

                try {
                    // If packing fails, the exception is logged and control falls through to the
                    // final return null.
                    return PackHelper.getInstance().pack(map);
                } catch (Exception e) {
                    if (log.isErrorEnabled()) log.error(e, e);
                }
            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled()) log.error(e, e);
            }


        } else {
            // forward to the system admin service
            ConsumerClient client = ConsumerClient.getInstance();

            try {
                // The wait time is whatever ESBConfig reports at call time, passed on unchanged;
                // any of the four checked exceptions is logged and ends in null.
                return client.send("SystemAdminService", body, ESBConfig.getConfig().getSleepTime(), headers);
            } catch (JMSException e) {
                if (log.isErrorEnabled()) log.error(e, e);
            } catch (UnknowServiceException e) {
                if (log.isErrorEnabled()) log.error(e, e);
            } catch (NamingException e) {
                if (log.isErrorEnabled()) log.error(e, e);
            } catch (IllegalAppHeaderException e) {
                if (log.isErrorEnabled()) log.error(e, e);
            }
        }

        return null;
    }

}
