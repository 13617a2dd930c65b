package com.dc.esb;

public class ESBConstants {
    public static final String ESB_CLIENT_INVOKER = "com.renribex.esb.client.service.invoker";
    public static final String ESB_MANAGEMENT = "esb.management";
    public static final String ESB_LOCATION = "location";
    public static final String ESB_LOOP = "loop";
    
    /**
     * Fixed list of application names; the array is public and mutable, so callers can change it
     * for everyone.
     */
    public static String[] APPS = {"Monitor","Flowctr","Loganalysis","Journal","Reversal","Sf"};
}
