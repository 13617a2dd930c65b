package com.dc.esb.container.techservice.timer.data;

import java.util.Date;

/**
 * A timer: its name, the service it runs, its type ("simple": every interval ms, repeatTimes
 * times; "cron": by the scheduler expression), its start and end, and an optional job class.
 */
public class TimerData {
    private String name;
    private String serviceId;
    private String timerType;
    private Date startTime;
    private Date endTime;
    private String scheduler;
    private long interval;
    private int repeatTimes;
    private String className;

    /**
     * Every field is fixed at construction, with no setters. The Date objects are held as given,
     * so a caller that changes its Date changes the timer's.
     */
    public TimerData(String name, String serviceId, String timerType, Date startTime, Date endTime,
            String scheduler, long interval, int repeatTimes, String className) {
        this.name = name;
        this.serviceId = serviceId;
        this.timerType = timerType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.scheduler = scheduler;
        this.interval = interval;
        this.repeatTimes = repeatTimes;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getTimerType() {
        return timerType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getScheduler() {
        return scheduler;
    }

    public long getInterval() {
        return interval;
    }

    public int getRepeatTimes() {
        return repeatTimes;
    }

    public String getClassName() {
        return className;
    }
}
