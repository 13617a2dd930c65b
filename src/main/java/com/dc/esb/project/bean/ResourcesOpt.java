package com.dc.esb.project.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources of one project by kind; a kind the project does not have is an empty list.
 */
public class ResourcesOpt {
    /**
     * Name of the project that the lists below belong to.
     */
    private String project;
    /**
     * Every list starts empty, so a kind the project lacks reads as an empty list, not null.
     * Callers can iterate without null checks as long as nothing replaces a list with null.
     */
    private List<ServiceResource> serviceResources = new ArrayList<ServiceResource>();
    private List<ProtocolResource> protocolResources = new ArrayList<ProtocolResource>();
    private List<ProtocolDefinitionResource> protocolDefineResources = new ArrayList<ProtocolDefinitionResource>();
    private List<FlowResource> flowResources = new ArrayList<FlowResource>();
    private List<SystemResource> systemResources = new ArrayList<SystemResource>();
    private List<StoreForwardResource> storeForwardResources = new ArrayList<StoreForwardResource>();
    private List<IdentifyResource> identifyResources = new ArrayList<IdentifyResource>();
    private List<IdentifyRuleParserResource> parserResources = new ArrayList<IdentifyRuleParserResource>();
    private List<ExceptionProcess> exceptionProessList = new ArrayList<ExceptionProcess>();
    private List<HostMapResourceControl> hostResources = new ArrayList<HostMapResourceControl>();

    /**
     * The list getters return the stored lists themselves, so adding to or removing from one
     * changes this object.
     */
    public String getProject() {
        return project;
    }

    public List<ServiceResource> getServiceResources() {
        return serviceResources;
    }

    public List<ProtocolResource> getProtocolResources() {
        return protocolResources;
    }

    public List<ProtocolDefinitionResource> getProtocolDefineResources() {
        return protocolDefineResources;
    }

    public List<FlowResource> getFlowResources() {
        return flowResources;
    }

    public List<SystemResource> getSystemResources() {
        return systemResources;
    }

    public List<StoreForwardResource> getStoreForwardResources() {
        return storeForwardResources;
    }

    public List<IdentifyResource> getIdentifyResources() {
        return identifyResources;
    }

    public List<IdentifyRuleParserResource> getParserResources() {
        return parserResources;
    }

    public List<ExceptionProcess> getExceptionProessList() {
        return exceptionProessList;
    }

    public List<HostMapResourceControl> getHostResources() {
        return hostResources;
    }
}
