package com.dc.esb.container.util.common;

/**
 * The interface of service instance timeout control tag
 */
public interface TimeoutMarkable {

    //get service instance timeout
    int getTimeout();

    //set service instance timeout
    void setTimeout(int timeout);
    
    
}
