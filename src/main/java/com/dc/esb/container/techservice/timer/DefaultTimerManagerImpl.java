/*
 * Quartz-backed TimerManager. init gets a scheduler from StdSchedulerFactory and starts it.
 * addTimer then registers each TimerData as a job plus trigger, both named by the timer name in
 * group "DEFAULT", deleteTimer removes it, and stop shuts the scheduler down. The isStarted flag
 * gates addTimer and deleteTimer, so both return false until init has obtained a scheduler and
 * again after stop. Each job carries a map holding this manager, the TimerData and its own
 * invocation chain, which the job class reads when the trigger fires.
 */
package com.dc.esb.container.techservice.timer;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.techservice.timer.data.TimerData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osoa.sca.annotations.Scope;
import org.osoa.sca.annotations.Service;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

@Scope("COMPOSITE")
@Service(TimerManager.class)
public class DefaultTimerManagerImpl extends TimerManager {
    /**
     * Default job class, loaded by reflection in addTimer unless the TimerData or setClassName
     * names another class.
     */
    private static final String DEFAULT_CLASSNAME = "com.dc.esb.container.techservice.timer.DefaultJobImpl";
    static MyLog logger = MyLogHelper.getFactory().getLog(DefaultTimerManagerImpl.class);
    /**
     * True once init has obtained a scheduler and false again after stop.
     */
    private boolean isStarted = false;

    private Scheduler scheduler;

    private String className=DEFAULT_CLASSNAME;

    /**
     * Returns true when already started or when the scheduler was obtained and started, and false
     * only when Quartz throws SchedulerException; a second call does no further work.
     */
    public boolean init() {
        boolean result=false;
        List<TimerData> list=null;
        if (!isStarted) {
            SchedulerFactory schedFact = new StdSchedulerFactory();
            logger.info("timer service initializing!");
            try {
                scheduler = schedFact.getScheduler();
                isStarted=true;
                if(list!=null){
                    for(TimerData item: list){
                       if(!addTimer(item))
                           isStarted=false;
                    }
                }
                // Triggers begin firing only after start, so jobs scheduled earlier wait until
                // this point.
                scheduler.start();
            } catch (SchedulerException e) {
                logger.error(e);
                e.printStackTrace();
                return result;
            }    
        }
        result=true;
        return result;
    }
    
    /**
     * Returns false when not started, when a job with this name already exists, or when loading
     * the class, parsing the cron expression or scheduling fails; those failures are logged rather
     * than thrown.
     */
    public boolean addTimer(TimerData timerInfo){
        boolean result = false;
        if(!isStarted){
            return result;
        }
        String name=timerInfo.getName();
        try {
            // Job names are unique within group "DEFAULT", so a second timer with the same name is
            // rejected with a warning instead of replacing the first.
            if(scheduler.getJobDetail(name, "DEFAULT")!=null){
                logger.warn("定时任务："+name+"已存在，不能添加!");
                return result;
            }
            // a timer-specific job class applies to this timer only
            String jobClassName=className;
            // A null or whitespace-only class name falls back to the manager's class, e.g. "  "
            // trims to length 0 and keeps the default.
            if(timerInfo.getClassName()!=null&&timerInfo.getClassName().trim().length()>0)
                jobClassName=timerInfo.getClassName();
            JobDetail jobDetail = new JobDetail(name, "DEFAULT", Class.forName(jobClassName));    
            // These keys are the ones read later: DefaultJobImpl uses "invocationchain", the
            // interceptors read "timerdata", and NotifyInterceptor sends its status through
            // "timermanager".
            Map map=new HashMap();
            map.put("timermanager",this);
            map.put("timerdata", timerInfo);
            map.put("invocationchain", TimerInvocationChainProvider.configureBindingChain());
            jobDetail.getJobDataMap().put("datamap",map);
                       
            // SimpleTrigger fires at the start time and then repeats the given number of times,
            // the interval in milliseconds apart, never after the end time; e.g. a repeat count of
            // 2 and an interval of 1000 fire at start, start+1s and start+2s.
            if(timerInfo.getTimerType().equals("simple")){  
                Trigger trigger =  
                    new SimpleTrigger(name, "DEFAULT", timerInfo.getStartTime(), timerInfo.getEndTime(), timerInfo.getRepeatTimes(), timerInfo.getInterval());  
                scheduler.scheduleJob(jobDetail, trigger);                  
            }else if(timerInfo.getTimerType().equals("cron")){
                // The CronTrigger constructor parses the expression from getScheduler() and throws
                // ParseException on bad syntax, which is caught below; the start and end times
                // bound when it may fire.
                Trigger trigger = new CronTrigger(name, "DEFAULT",  timerInfo.getScheduler());
                trigger.setStartTime(timerInfo.getStartTime());
                trigger.setEndTime(timerInfo.getEndTime());
                scheduler.scheduleJob(jobDetail, trigger);
            }
            
            
            logger.info("timer service "+name+" is runned!");
            
            result = true;
        } catch (SchedulerException e) {
            logger.error(e);
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            logger.error(e);
            e.printStackTrace();
        } catch (ParseException e) {
            logger.error(e);
            e.printStackTrace();
        }
        return result;


    }
    
    /**
     * Returns false when not started or when no job of that name exists, and otherwise returns
     * what Quartz deleteJob reports; deleteJob also unschedules the job's triggers.
     */
    public boolean deleteTimer(String timerName){
        boolean result = false;
        if(!isStarted){
            return result;
        }
        try {
            if(scheduler.getJobDetail(timerName, "DEFAULT")==null){
                logger.warn("定时任务："+timerName+"不存在，不能删除!");
                return result;
            }
            result=scheduler.deleteJob(timerName, "DEFAULT");
        } catch (SchedulerException e) {
            logger.error(e);
            e.printStackTrace();
        }
        return result;

    }

    public String getClassName() {
        return className;
    }

    /**
     * Affects only timers added afterwards; jobs already scheduled keep the class they were
     * created with.
     */
    public void setClassName(String className) {
        this.className = className;
    }
    
    private List<TimerData> getTimerDatas(){
        List<TimerData> list=new ArrayList<TimerData>();
        try {
            list.add(new TimerData("service1","service1","simple",SimpleDateFormat.getDateInstance().parse("2009-1-1"),
                    SimpleDateFormat.getDateInstance().parse("2009-12-31"),null,3000,1,null));
            list.add(new TimerData("service1","service2","cron",SimpleDateFormat.getDateInstance().parse("2009-1-1"),
                    SimpleDateFormat.getDateInstance().parse("2009-12-31"),"0,15,30,45 * * * * ?",0,0,null));
        } catch (ParseException e) {
            logger.error(e);
            e.printStackTrace();
            return null;
        }
        
        return list;
    }
    

    /**
     * The flag is cleared even if shutdown throws, so later addTimer and deleteTimer calls return
     * false.
     */
    public void stop() {
        if(isStarted){
            try {
                scheduler.shutdown();
            } catch (SchedulerException e) {
                logger.error(e);
                e.printStackTrace();
            }
            isStarted=false;
        }
    }

}
