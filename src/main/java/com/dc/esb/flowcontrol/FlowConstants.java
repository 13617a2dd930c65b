/*
 * Holds a shared string constant naming the ESB container token.
 */
package com.dc.esb.flowcontrol;

public class FlowConstants {

    public final static String ESB_TOKEN = "esb.container.token";
   
    
}
