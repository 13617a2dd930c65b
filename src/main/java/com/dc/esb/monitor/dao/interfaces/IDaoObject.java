/*
 * Contract for data objects that carry a string id and a result-size count alongside their data.
 */
package com.dc.esb.monitor.dao.interfaces;

public interface IDaoObject {
    public void setMXSD_TEMPVAR_RESULTSIZE(int size);
    public int getMXSD_TEMPVAR_RESULTSIZE();
    public void setId(String id);
    public String getId();
}
