/*
 * Result of a notification: a status string plus a map of per-key details, such as cluster name to
 * outcome. main builds a sample and prints it as JSON.
 */
package com.dc.esb.rest.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class NotifyResultModel {
    
    @Expose
    private String status;
    /**
     * The field is public as well as settable, so callers can replace the map either way.
     */
    @Expose
    public Map<String, String> detail;
    
    public NotifyResultModel(){
        
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, String> getDetail() {
        return detail;
    }

    public void setDetail(Map<String, String> detail) {
        this.detail = detail;
    }
    
    public static void main(String args[]){
        NotifyResultModel m = new NotifyResultModel();
        m.setStatus("ok");
        Map<String,String> map = new HashMap<String,String>();
        map.put("Cluster1", "success");
        map.put("Cluster2", "faild");
        m.setDetail(map);
        // Only @Expose fields are written, the output is indented, and characters such as < and >
        // stay unescaped.
        Gson gson= new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();
        System.out.println(gson.toJson(m));
    }
}
