/*
 * Converts a monitor-side Service into the REST ServiceModel, looking up its channel adapter,
 * protocol bindings and route addresses along the way.
 */
package com.dc.esb.rest.util;

import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.rest.model.RouterInfo;
import com.dc.esb.rest.model.ServiceModel;

import java.util.List;

public class ServiceUtil {
    /**
     * The address list is loaded once per ServiceUtil instance, so every morph call on one
     * instance resolves routes against the same list.
     */
    List<MyPAddress> list = MyPAddress.importPAddressList(com.dc.esb.monitor.impls.service.ServiceUtil.getAddressList(true));

    public ServiceModel morph(Service s) {
        ServiceModel model = new ServiceModel();
        model.setName(s.getName());
        model.setLocation(s.getLocation());

        ChannelBean db = ChannelUtil.getServiceByID(s.getName(), s.getLocation());
        if (db != null && db.getDataAdapterBean() != null) {
            model.setAdapter(db.getDataAdapterBean().getAdapterTemplate());
        }

        model.setRouterType(s.getRouteType());

        List<Protocol> ps = new ProtocolBindSvc().getServiceBind(s.getName(), s.getLocation());
        if (ps != null) {
            String protocol = null;
            // Two bindings are joined with a bar, so names A and B give "A|B"; with none or more
            // than two the protocol is set to null, and if the binding list itself is null the
            // protocol is not set at all.
            if (ps.size() == 2) {
                protocol = ps.get(0).getName() + "|" + ps.get(1).getName();
            } else if (ps.size() == 1) {
                protocol = ps.get(0).getName();
            }
            model.setProtocol(protocol);
        }
        RouterInfo router = new RouterInfo();
        router.setSessioncount(s.getSessionCount());
        router.setDeliverymode(s.getPublishMode());
        if (s.getGroup() != null) {
            model.setGroup(s.getGroup().getName());
        }
        if (s.getServiceSys() != null) {
            model.setSystem(s.getServiceSys().getName());
        }

        // Route in and route out are resolved by matching address IDs; if several addresses share
        // an ID, the last one in the list wins.
        for (MyPAddress p : list) {
            if (p.getID().equals(s.getRouteInid())) {
                router.setRoutein(p);
            }
            if (p.getID().equals(s.getRouteOutid())) {
                router.setRouteout(p);
            }
        }

        model.setRouter(router);
        return model;
    }
}
