/*
 * Pairs one ContainerLogConfigBean with a ContainerLogConfigManage built around that same bean, so
 * the processor works on the object the page shows. setElementContainer does not rebind the
 * processor, which keeps the bean passed at construction.
 */
package com.dc.esb.monitor.view.monitor.log.containerLogConfig;

import com.dc.esb.monitor.view.monitor.DataBean;

public class ContainerLogConfig {

    private DataBean elementContainer;
    private ContainerLogConfigManage formProcessor;

    public ContainerLogConfig(){
        elementContainer = new ContainerLogConfigBean();
        formProcessor = new ContainerLogConfigManage(elementContainer);
    }

    public DataBean getElementContainer() {
        return elementContainer;
    }

    public void setElementContainer(DataBean elementContainer) {
        this.elementContainer = elementContainer;
    }

    public ContainerLogConfigManage getFormProcessor() {
        return formProcessor;
    }

    public void setFormProcessor(ContainerLogConfigManage formProcessor) {
        this.formProcessor = formProcessor;
    }

    /**
     * Delegates to the processor and returns the outcome string "return".
     */
    public String reset(){
        this.formProcessor.reset();
        return "return";
    }
}
