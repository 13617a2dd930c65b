/*
 * Supplies the proxy service list from TestUtil's shared sample strings, tagged with the type
 * "PROXY".
 */
package com.dc.esb.monitor.view.test.adaptor;

import com.dc.esb.monitor.view.adaptor.ProxyMngAdaptor;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.test.TestUtil;

import java.util.List;

@SuppressWarnings("unchecked")
public class TestProxyMngAdaptor extends ProxyMngAdaptor {

    public List<Service> getSvcList() {
        return Service.importServiceNameList( TestUtil.getStrList(), "PROXY" );
    }
}
