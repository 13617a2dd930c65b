package com.dc.esb.dualasyn.interfaces;

import com.dc.esb.dualasyn.interfaces.exception.DispatchException;

import java.util.Map;

/**
 * any dispatch module must implements this.
 *
 */
public interface Dispatch {

    /**
     * do something with business process request.
     *
     * @param reqMsg     business process request.
     * @param properties request head
     * @param immuneId   业务服务标识
     */
    byte[] dispatch(byte[] reqMsg, Map properties, String immuneId) throws DispatchException;
}
