/*
 * Pairs a project id with a body string through unchecked getters and setters; the body is stored
 * as given and never parsed here.
 */
package com.dc.esb.rest.model;

public class InterfaceServiceRelationModel {
    private String projectid;
    private String body;
    
    public String getProjectid() {
        return projectid;
    }
    public void setProjectid(String projectid) {
        this.projectid = projectid;
    }
    public String getBody() {
        return body;
    }
    public void setBody(String body) {
        this.body = body;
    }
}
