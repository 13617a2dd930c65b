/*
 * Drives one flow-monitoring session for a JSF page. confirm checks the chosen monitor level and
 * identifiers, packs them into a request map and starts StubServer's polling thread; stop ends it.
 * The page reads the window of samples through getTokens or getLastDataBean. The polling thread
 * reports failures through SetErrorMsg, which getErrorMsg turns into a FacesMessage while
 * monitoring is on. The monitorLevel setter decides which of the channel and service fields the
 * page may edit.
 */
package com.dc.esb.monitor.view.monitor.flowControl.flowMonitor;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.icesoft.faces.component.outputchart.OutputChart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

public class FlowMonitorManageBean {

    private static final String SUCCESS = "success";
    
    private FlowMonitorDataBean dataBean;
    private StubServer server;

    private String monitorLevel;
    private String channelId;
    private String serviceId;
    private boolean isMonitor = false;
    private boolean startDisabled = false;
    private String errorMsg = "";
    private boolean canEditChannel = false;
    private boolean canEditService = false;

    /**
     * The argument must be a FlowMonitorDataBean or the cast throws ClassCastException; the
     * StubServer receives this instance so its thread can report errors back.
     */
    public FlowMonitorManageBean(DataBean dataBean) {
        server = new StubServer(this);
        this.dataBean = (FlowMonitorDataBean) dataBean;
        this.init();
    }

    protected void init() {
        channelId = "";
        serviceId = "";
    }
    public String getMonitorLevel() {
        return monitorLevel;
    }
    /**
     * Only the four listed levels change the edit flags, and any other value leaves both flags as
     * they were; for example, "Consumer" allows editing the channel but not the service. A null
     * value throws on trim.
     */
    public void setMonitorLevel(String value) {
        monitorLevel = value.trim();
        if (monitorLevel.equals("ALL")) {
            canEditChannel = false;
            canEditService = false;
        } else if (monitorLevel.equals("Consumer")) {
            canEditChannel = true;
            canEditService = false;
        } else if (monitorLevel.equals("Service")) {
            canEditChannel = false;
            canEditService = true;
        } else if (monitorLevel.equals("Consumer_Service")) {
            canEditChannel = true;
            canEditService = true;
        }
    }
    public String getChannelId() {
        return channelId;
    }
    /**
     * Null is mapped to an empty string before trimming; setServiceId has no such guard.
     */
    public void setChannelId(String value) {
        if(value==null){
            value = "";
        }
        channelId = value.trim();
    }
    public String getServiceId() {
        return serviceId;
    }
    public void setServiceId(String value) {
        serviceId = value.trim();
    }
    
    /**
     * The chart renders only while monitoring is on; the component argument is not used.
     */
    public boolean render(OutputChart component) {
        return isMonitor;
    }
    
    public boolean getStartDisabled(){
       return startDisabled;
    }
    
    /**
     * Always returns an empty string. Its effect is to queue the stored error as a FacesMessage
     * under the empty client id, and only while monitoring is on and the error is non-empty.
     */
    public String getErrorMsg(){
          if(this.isMonitor){
                FacesContext facesContext = FacesContext.getCurrentInstance();
                synchronized (errorMsg) {
                    if(errorMsg != null && !"".equals(errorMsg)){
                        FacesMessage facesMessage  = new FacesMessage(errorMsg);
                        facesContext.addMessage("", facesMessage);
                    }
                }
          }
      return "";
    }

    /**
     * Called by the polling thread when a query succeeds (with "") or fails (with the error text).
     */
    public void SetErrorMsg(String value){
        synchronized (errorMsg){
            this.errorMsg=value;
        }
    }

    /**
     * Converts each queued sample into a {total, used} pair, oldest first. Right after start the
     * queue holds 20 zero samples, so this returns 20 pairs of {0.0, 0.0}.
     */
    public synchronized List<double[]> getTokens() {
        List<double[]> dataBeans = new ArrayList<double[]>();
        Object[] array = server.getDataBeans();
        
        for (int i = 0; i < array.length; i++) {
            FlowMonitorDataBean item = (FlowMonitorDataBean) array[i];
            dataBeans.add(item.toArray());            
        }
        return dataBeans;
    }
    
    /**
     * The zero sample is returned only when the server gives back null; otherwise the last array
     * element, the newest sample, is returned.
     */
    public synchronized FlowMonitorDataBean getLastDataBean() {
        FlowMonitorDataBean item = new FlowMonitorDataBean();
        item.setTokenTotalQuantity("0");
        item.setTokenUsedQuantity("0");
        List<double[]> dataBeans = new ArrayList<double[]>();
        Object[] array = server.getDataBeans();
        if(array != null){
            item = (FlowMonitorDataBean) array[array.length - 1];
        }
        return item;
    }
    
    public boolean getCanEditChannel(){
        return canEditChannel;
    }
    
    public boolean getCanEditService(){
        return canEditService;
    }
    
    public void reset() {
    }


    /**
     * Checks run in order, and each failed check shows a message and returns before anything is
     * started.
     */
    public void confirm(ActionEvent event) {
          UIComponent component;
          FacesContext facesContext = FacesContext.getCurrentInstance();
          component = event.getComponent();
          Map<String, Object> data = new HashMap<String, Object>();
          // Monitoring cannot start without a configured flow-control location.
          if(TokenKeywords.FLOWCONTROL_LOCATION == null || "".equals(TokenKeywords.FLOWCONTROL_LOCATION)){
                String msg = "\u6d41\u63a7\u670d\u52a1\u5668\u672a\u542f\u52a8\uff0c\u4e0d\u80fd\u8fdb\u884c\u6d41\u91cf\u76d1\u63a7\uff01";
                Util.showMsg(msg);
                return;
          }

          // Levels that name a service require the service id to resolve through ServiceUtil.
          if(monitorLevel.equals("Service") || monitorLevel.equals("Consumer_Service")){
                ServiceUtil serviceUtil = new ServiceUtil();
                if(serviceUtil.getServiceByID(serviceId) == null){
                    String msg = MessageBundleLoader.getMessage("page.monitor.flowControl.serviceNotExist.label");
                    Util.showMsg(msg);
                    return;
                }
          }
          
          // Consumer_Service also requires a configuration row in ESB2_FLOW_CTRL for the channel
          // and service pair. The count comes back as the string under key "ct", so "0" means no
          // row. On DBException the stack trace is printed and the start goes ahead.
          if(monitorLevel.equals("Consumer_Service")){
                // escape quotes so user input cannot break out of the SQL literals
                String sql = "select count(*) ct from ESB2_FLOW_CTRL where channelid='" + channelId.replace("'", "''") + "' and serviceid='" + serviceId.replace("'", "''") +"'";
                try {
                    List<Map<String, String>> datas = DBProcessHelper.query(sql);
                    if(datas.get(0).get("ct").equals("0")){
                          String msg = "\u65e0(\u6e20\u9053,\u670d\u52a1)=(" + channelId + "," + serviceId +")\u7684\u914d\u7f6e\u4fe1\u606f";
                          Util.showMsg(msg);
                          return;
                    }
                } catch (DBException e) {
                    e.printStackTrace();
                }
          }
          
          // The request map carries "executestate" and a "flowquery" Properties with the level and
          // both ids. The flags are set before the thread starts, so the page disables its start
          // control and shows the chart.
          if(server != null){
                data.put("executestate", "success");
                Properties prop = new Properties();
                prop.setProperty("STATUSSHOWTYPE", monitorLevel);
                prop.setProperty(TokenKeywords.CONSUMERID, channelId);
                prop.setProperty(TokenKeywords.SERVICEID, serviceId);
                data.put("flowquery", prop);
                this.startDisabled = true;
                isMonitor = true;
                errorMsg ="";
                server.startMonitor(data);            
          }
    }
    
    /**
     * Stops the polling thread, waiting as stopMonitor does, then clears the monitoring flags and
     * error and returns "success".
     */
    public String stop(){
        if(server != null){
            server.stopMonitor();
        }
        isMonitor = false;
        this.startDisabled=false;
        errorMsg = "";
        return SUCCESS;
    }
}
