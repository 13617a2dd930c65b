/*
 * Extends the channel view bean with a result-size count, a status taken from the ServiceStatusMng
 * singleton by ID and location, and protocol bindings loaded the first time they are requested.
 */
package com.dc.esb.monitor.dao.model;

import com.dc.esb.monitor.dao.interfaces.IDaoObject;
import com.dc.esb.monitor.impls.service.ServiceStatusMng;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

import java.util.List;

public class UIChannel extends Channel implements IDaoObject{

    private int resultSize;

    public int getMXSD_TEMPVAR_RESULTSIZE() {
        return resultSize;
    }

    public void setId(String id) {
        this.ID = id;
    }

    public void setMXSD_TEMPVAR_RESULTSIZE(int size) {
        this.resultSize = size;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id="+this.getId());
        return sb.toString();
    }

    @Override
    public String getStatus() {
        // No lookup is made unless both ID and location are set; otherwise the status is an empty
        // string.
        if (this.ID != null  && this.location!=null){
            return ServiceStatusMng.getInstance().getChannelStatus(this.ID,this.location);
        }else {
            return "";
        }

    }

    /* 协议绑定尚未加载时先加载 */
    @Override
    public List<Protocol> getProtocolAdaptor() {
        // Binding is loaded only while the inherited protocolAdaptor is null; the superclass
        // getter then returns what is in place.
        if (this.protocolAdaptor == null){
                _loadProtocolBind();
        }
        return super.getProtocolAdaptor();
    }

    public int hashCode() {

        // Hash of name followed by location; concatenation turns a null into "null", so name "a"
        // with location "b" hashes as "ab".
        String s = this.name + this.location ;
        return s.hashCode();
    }
}
