/*
 * Holds this node's RI on/off flag as an eagerly created singleton. It starts on, and turnOn and
 * turnOff set it and log the change.
 */
package com.dc.esb.container.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class RIStatus {
    private static MyLog logger = MyLogHelper.getFactory().getLog(RIStatus.class);
    private int ON = 0;
    private int OFF = 1;
    /**
     * 0 means on and 1 means off, matching the state codes that ApplyRIStatusInvoker applies.
     */
    private int _status = ON;
    private static RIStatus status= new RIStatus();
    private RIStatus(){}
    public static RIStatus getInstance(){
        return status;
    }

    public boolean isON(){
        return _status == ON;
    }

    public void turnOn(){
        _status = ON;
        if(logger.isInfoEnabled()){
            logger.info("This loop has been recovery!");
        }
    }

    public void turnOff(){
        _status = OFF;
        if(logger.isInfoEnabled()){
            logger.info("This loop has been isolated!");
        }
    }
}
