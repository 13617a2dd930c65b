package com.dc.esb.monitor.dao.model;

import com.dc.esb.monitor.dao.interfaces.IDaoObject;

/**
 * Base of the rows read through the console's page lists: an id and the total row count that the
 * paged statement returns with each row (MXSD_TEMPVAR_RESULTSIZE).
 */
public class AbstractObject implements IDaoObject {

    private String id;

    /**
     * The name has to match the column the paged statement returns, because MyBatis maps result
     * columns to properties by name.
     */
    private int MXSD_TEMPVAR_RESULTSIZE;

    public void setMXSD_TEMPVAR_RESULTSIZE(int size) {
        this.MXSD_TEMPVAR_RESULTSIZE = size;
    }

    public int getMXSD_TEMPVAR_RESULTSIZE() {
        return MXSD_TEMPVAR_RESULTSIZE;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
