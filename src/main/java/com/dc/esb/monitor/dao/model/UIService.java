/*
 * Extends the service view bean with a result-size count, an id setter that writes the inherited
 * ID field, and a status looked up from the ServiceStatusMng singleton by ID and location.
 */
package com.dc.esb.monitor.dao.model;

import com.dc.esb.monitor.dao.interfaces.IDaoObject;
import com.dc.esb.monitor.impls.service.ServiceStatusMng;
import com.dc.esb.monitor.view.serviceMng.Service;

public class UIService extends Service implements IDaoObject {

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
        // Both ID and location must be set for a lookup; otherwise the status is an empty string.
        if (this.ID != null  && this.location!=null){
            return ServiceStatusMng.getInstance().getStatus(this.ID,this.location);
        }else {
            return "";
        }

    }

    public int hashCode() {
        // Hash of name followed by location; a null part contributes the text "null".
        String s = this.name + this.location ;
        return s.hashCode();
    }
}
