package com.dc.esb.project.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A store-and-forward topic: invoked and callback services, receivers, publishers, retries.
 */
public class StoreForwardResource {
    private String id;
    private String name;
    private String invoke;
    private String callbackService;
    /**
     * The receiver and publisher lists start empty, and their getters return the stored lists
     * themselves.
     */
    private List<String> messageReciver = new ArrayList<String>();
    private List<String> messagePublicers = new ArrayList<String>();
    /**
     * Numeric settings are primitives, so an absent value reads as 0 and dynamicFlag as false. An
     * explicit 0 cannot be told apart from an unset value.
     */
    private int retryCount;
    private int interval;
    private int topicState;
    private int messageMaxLength;
    private boolean dynamicFlag;
    private String identifier;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInvoke() {
        return invoke;
    }

    public String getCallbackService() {
        return callbackService;
    }

    public List<String> getMessageReciver() {
        return messageReciver;
    }

    public List<String> getMessagePublicers() {
        return messagePublicers;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getInterval() {
        return interval;
    }

    public int getTopicState() {
        return topicState;
    }

    public int getMessageMaxLength() {
        return messageMaxLength;
    }

    public boolean isDynamicFlag() {
        return dynamicFlag;
    }

    public String getIdentifier() {
        return identifier;
    }

}
