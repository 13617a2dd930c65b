/*
 * Quartz job that runs whenever a trigger fires: it takes the "datamap" map that addTimer stored
 * in the job's data map, logs the service id of its "timerdata" entry, and hands the whole map to
 * the head invoker of its "invocationchain" entry, so every chain step shares and can change that
 * one map.
 */
package com.dc.esb.container.techservice.timer;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.container.techservice.timer.data.TimerData;

import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DefaultJobImpl implements Job {

    static MyLog log = MyLogHelper.getFactory().getLog(DefaultJobImpl.class);
    public void execute(JobExecutionContext context)
            throws JobExecutionException {
        
        JobDetail jobDetail = context.getJobDetail();
        Map map =(Map)jobDetail.getJobDataMap().get("datamap");
        log.info("timer is triggered, execute service:"+((TimerData)map.get("timerdata")).getServiceId());
        InvocationChain chain =(InvocationChain)map.get("invocationchain");
        chain.getHeadInvoker().invoke(map);
    }

}
