/*
 * Serializable pair of a message selector and the count of receivers registered under it, as
 * strings, kept in QueueBean's receiverCountBean list.
 */
package com.dc.esb.monitor.view.mon.queuemng;

import com.dc.esb.monitor.view.DataObject;
import com.google.gson.annotations.Expose;

public class ReceiverCountBean extends DataObject {

    @Expose
    private String selector;
    @Expose
    private String receiverCount;

    /**
     * The only constructor sets both values, so every instance starts with a selector and a count.
     */
    public ReceiverCountBean(String selector,String receiverCount){
        this.selector = selector;
        this.receiverCount = receiverCount;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getSelector() {
        return selector;
    }

    public void setReceiverCount(String receiverCount) {
        this.receiverCount = receiverCount;
    }

    public String getReceiverCount() {
        return receiverCount;
    }

}
