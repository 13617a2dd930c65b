/*
 * Backs the flow monitor page by creating one FlowMonitorDataBean and handing that same instance
 * to a FlowMonitorManageBean, which holds the monitoring state and actions; the page's reset
 * action is passed on to that manage bean.
 */
package com.dc.esb.monitor.view.monitor.flowControl.flowMonitor;

import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.monitor.DataBean;

public class FlowMonitor implements MPage {

    public FlowMonitor() {
    }
    
    public static final String BEANID = "flowMonitor";
    public static final String NODEID = "flowMonitorNode";
    
    /**
     * 数据显示界面对应的JavaBean
     */
    private DataBean elementContainer = new FlowMonitorDataBean();
    
    /**
     * 逻辑处理以及异步执行类
     */
    private FlowMonitorManageBean formProcessor = new FlowMonitorManageBean(elementContainer);
    
    
    public DataBean getElementContainer() {
        return elementContainer;
    }
    /**
     * Replacing the container here does not reach formProcessor, which keeps the bean it was
     * constructed with.
     */
    public void setElementContainer(DataBean value) {
        elementContainer = value;
    }
    public FlowMonitorManageBean getFormProcessor() {
        return formProcessor;
    }
    public void setFormProcessor(FlowMonitorManageBean value){
        formProcessor = value;
    }
    
    
    public void toFirstPage(String nodeid){
        
    }
    
    /**
     * Passes the reset on to the manage bean, then returns the navigation outcome "return".
     */
    public String reset(){
        formProcessor.reset();
      return "return";
    }
}
