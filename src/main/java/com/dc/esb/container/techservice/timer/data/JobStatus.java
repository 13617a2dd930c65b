package com.dc.esb.container.techservice.timer.data;

import java.util.Date;

/**
 * One run of a timer's job: when it started and ended, whether it finished, and why not.
 */
public class JobStatus {
    private final String name;
    private final String serviceId;
    private Date startTime;
    private Date endTime;
    /**
     * False until it is set, so a new status reads as not finished.
     */
    private boolean isRunFinished;
    private String errorDescription;

    /**
     * The name and service are fixed at creation. The times and the outcome stay null or false
     * until they are set.
     */
    public JobStatus(String name, String serviceId) {
        this.name = name;
        this.serviceId = serviceId;
    }

    public String getName() {
        return name;
    }

    public String getServiceId() {
        return serviceId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Because of the get prefix, bean tools see the property as isRunFinished.
     */
    public boolean getIsRunFinished() {
        return isRunFinished;
    }

    public void setIsRunFinished(boolean isRunFinished) {
        this.isRunFinished = isRunFinished;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
