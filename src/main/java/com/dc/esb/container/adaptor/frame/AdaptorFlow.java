/*
 * Describes one adaptor flow as an ordered list of service names with their rafts. When the
 * services are set, it finds the watershed: the 1-based position of the first service that is
 * named ConsumerClientService or that the container holds as a business or proxy service, with 0
 * when none matches. From that position it splits the names into upper (up to and including the
 * watershed) and lower (the rest). The getters that take a name put that name in place of
 * "default" at the watershed slot. The attribute object is replaced through setAttribute, as
 * AdaptorAttrConfig does on refresh.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFlowAttr;
import com.dc.esb.container.core.frame.IAdaptorFlowRaft;
import com.dc.esb.container.core.sclite.IBusinessService;
import com.dc.esb.container.core.sclite.IProxyService;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.sclite.ServiceContainer;

/**
 * 封装了一个适配器流程的运行过程信息.
 */
public class AdaptorFlow implements IAdaptorFlow {
    private String flowname = "";
    private String[] services = null;
    private String[] upper = null;
    private String[] lower = null;
    private IAdaptorFlowRaft[] rafts = null;
    private int waterShed = 0;
    private AdaptorFlowAttr attributes = (AdaptorFlowAttr) AdaptorFactory.newAttr();

    static final String _template = "template";

    @Override
    public String getName() {
        return flowname;
    }

    @Override
    public void setNodeServices(String flowname, IAdaptorFlowRaft[] services) {
        // Rafts are stored even when empty, but the name, the service names and the watershed are
        // recomputed only for a non-empty array. A null or empty array leaves the earlier name and
        // services in place.
        rafts = services;
        if (services != null && services.length > 0) {
            String[] ss = new String[services.length];
            for (int i = 0; i < services.length; i++) {
                ss[i] = services[i].getName();
            }
            setNodeServices(flowname, ss);
        }
    }

    @Override
    public String[] getNodeServices() {
        return services;
    }

    //水岭位置上的服务名为default时用传入的服务名直接替换
    public String[] getNodeServices(String serviceName) {
        // Services must already be set. Only the watershed slot is replaced: with services [a,
        // default, c] and waterShed 2, index 1 matches and getNodeServices("X") returns [a, X, c].
        String[] sers = new String[services.length];
        for (int i = 0; i < sers.length; i++) {
            if (i + 1 == waterShed && services[i].equals("default")) {
                sers[i] = serviceName;
            } else {
                sers[i] = services[i];
            }
        }
        return sers;
    }

    @Override
    public String[] getLower() {
        return lower;
    }

    @Override
    public String[] getUpper() {
        return upper;
    }

    public String[] getUpper(String serviceName) {
        // Upper is null when the watershed is 0, so this needs a watershed of at least 1. With
        // upper [a, default] and waterShed 2, getUpper("X") returns [a, X].
        String[] sers = new String[upper.length];
        for (int i = 0; i < sers.length; i++) {
            if (i + 1 == waterShed && upper[i].equals("default")) {
                sers[i] = serviceName;
            } else {
                sers[i] = upper[i];
            }
        }
        return sers;
    }

    @Override
    public int steps() {
        if (services != null)
            return services.length;
        return 0;
    }

    @Override
    public int getWaterShed() {
        return waterShed;
    }

    void setWaterShed(int i) {
        // Values outside 0..services.length are ignored. With services [a, b, c], i = 2 gives
        // upper [a, b] and lower [c]. i = 0 gives upper null and lower equal to the whole array,
        // and i = 3 gives upper equal to the whole array and lower null; at those two ends the
        // services array itself is shared.
        if (i >= 0 && i <= services.length) {
            waterShed = i;
            if (i == 0) {
                upper = null;
                lower = services;
            } else if (i == services.length) {
                upper = services;
                lower = null;
            } else {
                upper = new String[i];
                lower = new String[services.length - i];
                System.arraycopy(services, 0, upper, 0, i);
                System.arraycopy(services, i, lower, 0, services.length - i);
            }
        }
    }

    public boolean forcedExec(int step) {
        // The step is a 0-based raft index. The result is true only when the attribute equals
        // Boolean.TRUE; a String "true" is not equal to a Boolean, so it returns false.
        return rafts[step].getAttribute("forcedExec") != null &&
                rafts[step].getAttribute("forcedExec").equals((new Boolean("true")));
    }

    private void setNodeServices(String flowname, String[] services) {
        this.flowname = flowname;
        this.services = services;
        //计算出水岭值
        for (int i = 0; i < services.length; i++) {
            //根据容器中的实例的类型判断是否是水岭对象
            try {
                // A lookup failure is printed and the scan moves on to the next service.
                IService service = ServiceContainer.getInstance().getService(services[i]);
                // The first match wins: a match at index 1 gives watershed 2. If no service
                // matches, the loop ends and the watershed is set to 0.
                if ("ConsumerClientService".equals(services[i]) || service instanceof IBusinessService || service instanceof IProxyService) {
                    setWaterShed(i + 1);
                    return;
                }
            } catch (ServiceMaintainException e) {
                e.printStackTrace();
            }
        }
        setWaterShed(0);
    }

    @Override
    public IAdaptorFlowAttr getAttribute() {
        return attributes;
    }

    @Override
    public void setAttribute(IAdaptorFlowAttr attr) {
        this.attributes = (AdaptorFlowAttr) attr;
    }
}
