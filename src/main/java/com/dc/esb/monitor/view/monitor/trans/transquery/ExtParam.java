/*
 * Plain holder for one string key and its value, both marked @Expose so a Gson built to honour
 * that annotation reads and writes them; both transaction data beans keep lists of these as
 * extmsg.
 */
package com.dc.esb.monitor.view.monitor.trans.transquery;

import com.google.gson.annotations.Expose;

public class ExtParam {
    @Expose
    private String extendkey ;
    @Expose
    private String extendvalue ;

    public String getExtendkey() {
        return extendkey;
    }

    public void setExtendkey(String extendkey) {
        this.extendkey = extendkey;
    }

    public String getExtendvalue() {
        return extendvalue;
    }

    public void setExtendvalue(String extendvalue) {
        this.extendvalue = extendvalue;
    }
}
