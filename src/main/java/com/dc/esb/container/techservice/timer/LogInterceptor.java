/*
 * Interceptor that logs one timer run: it builds a start message with the timer name and current
 * time, passes the same data to the next invoker if one is set, then appends a finish message and
 * writes both as a single log line.
 */
package com.dc.esb.container.techservice.timer;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.chain.Interceptor;
import com.dc.esb.monitor.view.monitor.chain.Invoker;
import com.dc.esb.container.techservice.timer.data.TimerData;

import java.util.Date;
import java.util.Map;

public class LogInterceptor implements Interceptor {

    static MyLog log = MyLogHelper.getFactory().getLog(LogInterceptor.class);
    private Invoker next;
    
    public Invoker getNext() {
        return next;
    }

    public void setNext(Invoker next) {
        this.next=next;
    }
    
    /**
     * The line is written only after next returns, so when next throws, the exception propagates
     * and nothing is logged.
     */
    public Object invoke(Object data) {
        TimerData timerData=(TimerData)((Map)data).get("timerdata");
        String info=invokeRequest(timerData);
        
        if(next!=null)
            next.invoke(data);  
        
        info+=invokeResponse(timerData);
        log.info(info);
        return data;
    }
    
    private String invokeRequest(TimerData timerData){
        String result=null;
        result="invoke service:"+timerData.getName()+" at the time:"+(new Date()).toString();
        
        return result;
    }
    
    private String invokeResponse(TimerData timerData){
        String result=null;
        result="finished service:"+timerData.getName()+" at the time:"+(new Date()).toString();
        
        return result;
    }


}
