/*
 * Pairs a TransQueryDataBean, held as the element container, with a TransQueryManageBean built
 * around that same container when the page object is created. The reset action listener forwards
 * to that manage bean, and the two constants expose fixed string ids.
 */
package com.dc.esb.monitor.view.monitor.trans.transquery;

import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.monitor.DataBean;

import javax.faces.event.ActionEvent;

public class TransQuery implements MPage {
    public static final String BEANID = "transQuery";
    public static final String NODEID = "transQueryNode";
    private DataBean elementContainer = new TransQueryDataBean();
    private TransQueryManageBean formProcessor = new TransQueryManageBean(elementContainer);

    public DataBean getElementContainer() {
        return elementContainer;
    }

    /**
     * Replacing the container here does not rebuild formProcessor, which keeps the container it
     * was given at construction unless setFormProcessor is also called.
     */
    public void setElementContainer(DataBean elementContainer) {
        this.elementContainer = elementContainer;
    }

    public void toFirstPage(String nodeid) {
    }

    public TransQueryManageBean getFormProcessor() {
        return formProcessor;
    }

    public void setFormProcessor(TransQueryManageBean value) {
        formProcessor = value;
    }

    /**
     * The event argument is ignored; the call goes straight to the manage bean's reset.
     */
    public void reset(ActionEvent e) {
        this.formProcessor.reset();
    }
}
