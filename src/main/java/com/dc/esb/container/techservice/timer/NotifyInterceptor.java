/*
 * Interceptor that records one run as a JobStatus and reports it to the manager's observers.
 * invoke stores the status in the shared map under "jobstatus" plus the timer name so the two
 * helpers can find it. It stamps the start time before calling next, then the end time and
 * finished flag after. If next throws, it marks the status unfinished with the exception message.
 * Either way it removes the entry and notifies with type "jobstatus".
 */
package com.dc.esb.container.techservice.timer;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.chain.Interceptor;
import com.dc.esb.monitor.view.monitor.chain.Invoker;
import com.dc.esb.container.techservice.timer.data.JobStatus;
import com.dc.esb.container.techservice.timer.data.TimerData;

import java.util.Date;
import java.util.Map;

public class NotifyInterceptor implements Interceptor {

    static MyLog log = MyLogHelper.getFactory().getLog(NotifyInterceptor.class);
    private Invoker next;
    
    public Invoker getNext() {
        return next;
    }

    public void setNext(Invoker next) {
        this.next=next;
    }
    
    public Object invoke(Object data) {
        Map mapData=(Map)data;
        TimerData timerData=(TimerData)mapData.get("timerdata");
        JobStatus jobStatus=new JobStatus(timerData.getName(), timerData.getServiceId());
        // The key carries the timer name, e.g. timer "t1" is stored under "jobstatust1".
        mapData.put("jobstatus"+timerData.getName(), jobStatus);
        TimerManager timerManager=(TimerManager)mapData.get("timermanager");
        try{           
            if(next!=null)
                next.invoke(invokeRequest(data));    
            invokeResponse(data);
        }catch(Exception ex){
            jobStatus.setIsRunFinished(false);
            jobStatus.setErrorDescription(ex.getMessage());
            ex.printStackTrace();
        }finally{
            // Runs on success and failure alike, so observers always get a status and the map
            // carries no stale entry into later steps.
            mapData.remove("jobstatus"+timerData.getName());
            timerManager.notify("jobstatus", jobStatus);
        }
        return data;
    }
    
    private Object invokeRequest(Object data){
        Map mapData=(Map)data;
        TimerData timerData=(TimerData)mapData.get("timerdata");
        JobStatus jobStatus=(JobStatus)mapData.get("jobstatus"+timerData.getName());
        jobStatus.setStartTime(new Date());
        mapData.put("jobstatus"+timerData.getName(), jobStatus);
        return data;
    }
    
    private Object invokeResponse(Object data){
        Map mapData=(Map)data;
        TimerData timerData=(TimerData)mapData.get("timerdata");
        JobStatus jobStatus=(JobStatus)mapData.get("jobstatus"+timerData.getName());
        jobStatus.setEndTime(new Date());
        jobStatus.setIsRunFinished(true);
        return data;
    }


}
