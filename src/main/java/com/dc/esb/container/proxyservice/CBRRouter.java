/*
 * Chooses the service id to call from the content of a service data object. When MetadataManager
 * knows the id, each switch-field expression of its metadata is evaluated through EvalTool with
 * the current object bound as "sdo". Each result becomes the object for the next expression, and
 * the SERVICEID value of the last one is returned; otherwise the id comes back unchanged.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.proxyservice.metadata.MetadataInfo;
import com.dc.esb.container.proxyservice.metadata.MetadataManager;
import com.dc.governance.metadata.impls.SDO;

import java.util.HashMap;
import java.util.Map;

/**
 * 基于SDO的内容路由
 *
 **/
public class CBRRouter {

    public static String routeServiceId(String serviceId, IServiceDataObject serviceDataObject) {
        if (MetadataManager.INSTANCE.containsServiceId(serviceId)) {
            MetadataInfo minfo = MetadataManager.INSTANCE.getMetadataInfo(serviceId);
            serviceDataObject = metadataProcess(minfo, serviceDataObject);
            return (String) serviceDataObject.get("SERVICEID");
        }
        return serviceId;
    }

    private static IServiceDataObject metadataProcess(MetadataInfo minfo, IServiceDataObject serviceDataObject) {
        Map<String, String> switchfields = minfo.getSwitchFields();
        for (String key : switchfields.keySet()) {
            Map<String, Object> ps = new HashMap<String, Object>();
            ps.put("sdo", serviceDataObject);
            // Each expression must yield an IServiceDataObject, because the result is cast, and
            // the expressions run in the key order of the returned map.
            serviceDataObject = (IServiceDataObject) EvalTool.eval(ps, switchfields.get(key));
        }
        return serviceDataObject;
    }

    /**
     * Sample run: the routed id that is returned is discarded, and the object is printed instead.
     */
    public static void main(String... args) {
        try {
            System.setProperty("com.dc.install_path", "D:\\esb_code\\new_svn_code\\build\\StandAlone\\configs\\out_conf");
            MetadataManager.INSTANCE.loadMetadata();
            SDO sdo = new SDO();
            sdo.set("/cash_flag", 1);
            sdo.set("/tran_amt", "asd");
            routeServiceId("testservice", sdo);
            System.out.println(sdo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
