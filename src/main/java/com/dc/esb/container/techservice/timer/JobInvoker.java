package com.dc.esb.container.techservice.timer;

import com.dc.esb.monitor.view.monitor.chain.Invoker;
import com.dc.esb.container.techservice.timer.data.TimerData;

import java.util.Map;

/**
 * Last link in the chain; it reads the service id and passes the data through unchanged.
 */
public class JobInvoker implements Invoker {

    public Object invoke(Object data) {
        TimerData timerData=(TimerData)((Map)data).get("timerdata");
        // only reads the service id; no service is called here
        timerData.getServiceId();
        return data;
    }

}
