/*
 * Gives JSF pages shared values: the common pages path, the deploy path from Util, and select
 * items for JNDI initial context factory class names. The select list is built once from the
 * static array and then reused.
 */
package com.dc.esb.monitor.view.beans;

import com.dc.esb.monitor.view.Util;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

public class ApplicationDataBean {
    public static final String COMMON_PAGES_PATH = "/esb/esbconsole/common";

    /**
     * An instance copy of the constant, so setCommonPagesPath changes only this bean and leaves
     * COMMON_PAGES_PATH untouched.
     */
    private String commonPagesPath = COMMON_PAGES_PATH;

    private List<SelectItem> contextFactorySelectItems;

    public static final String[] contextFactoryList =
            new String[] {"weblogic.jndi.WLInitialContextFactory", "com.ibm.mq.jms.context.WMQInitialContextFactory",
                    "com.ibm.websphere.naming.WsnInitialContextFactory",
                    "com.dc.messageclient.jndi.MessageServerInitialContextFactory",};

    public String getCommonPagesPath() { return commonPagesPath; }

    public void setCommonPagesPath(String commonPagesPath) { this.commonPagesPath = commonPagesPath; }

    /**
     * Not cached; Util.getDeployPath() is called on every read.
     */
    public String getDeployPath() { return Util.getDeployPath(); }
    /**
     * Built on the first call and returned as the same list afterwards. Each SelectItem uses the
     * class name as both value and label, so changes made to contextFactoryList after that first
     * call never appear.
     */
    public List<SelectItem> getContextFactorySelectItems(){
        if(contextFactorySelectItems == null){
            contextFactorySelectItems = new ArrayList<SelectItem>(contextFactoryList.length);
            for(String s:contextFactoryList){
                contextFactorySelectItems.add(new SelectItem(s));
            }
        }
        return contextFactorySelectItems;
    }
}
