package com.dc.esb.project.bean;

/**
 * An exception-handling rule: channel, service, error code, the base service that handles it and its type.
 */
public class ExceptionProcess {
    /**
     * There are only getters: values are filled reflectively, as Gson does, and are null when
     * absent from the input.
     */
    private String channel;
    private String serviceid;
    private String errorcode;
    private String baseService;
    private String type;

    public String getChannel() {
        return channel;
    }

    public String getServiceid() {
        return serviceid;
    }

    public String getErrorcode() {
        return errorcode;
    }

    public String getBaseService() {
        return baseService;
    }

    public String getType() {
        return type;
    }

}
