/*
 * Plain holder for three strings, each marked @Expose so a Gson built to honour that annotation
 * includes them; both transaction data beans carry lists of these as optmsg, separate from their
 * own same-named fields.
 */
package com.dc.esb.monitor.view.monitor.trans.transquery;

import com.google.gson.annotations.Expose;

public class OptParam {
    @Expose
    private String preflowno;
    @Expose
    private String postflowno;
    @Expose
    private String serviceflow;

    public String getPreflowno() {
        return preflowno;
    }

    public void setPreflowno(String preflowno) {
        this.preflowno = preflowno;
    }

    public String getPostflowno() {
        return postflowno;
    }

    public void setPostflowno(String postflowno) {
        this.postflowno = postflowno;
    }

    public String getServiceflow() {
        return serviceflow;
    }

    public void setServiceflow(String serviceflow) {
        this.serviceflow = serviceflow;
    }
}
