/*
 * Holds one location's container log settings: a save path, an on/off switch, a key table of Param
 * rows and a table of selected adaptor names.
 */
package com.dc.esb.monitor.view.monitor.log.containerLogConfig;

import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.monitor.DataBean;

import java.util.ArrayList;

public class ContainerLogConfigBean extends DataBean {

    private String path;

    private DataTable keyConfig;

    private DataTable selectedAdptors;

    private boolean openFlag=false;

    public ContainerLogConfigBean() {
    }

    /**
     * Created empty on first read, so callers such as addData can take the size of its data
     * without a null check; selectedAdptors has no such default and stays null until it is set.
     */
    public DataTable getKeyConfig() {
        if (keyConfig == null) {
            keyConfig = new DataTable();
            keyConfig.setData(new ArrayList<>());
        }
        return keyConfig;
    }

    public void setKeyConfig(DataTable keyConfig) {
        this.keyConfig = keyConfig;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isOpenFlag() {
        return openFlag;
    }

    public void setOpenFlag(boolean openFlag) {
        this.openFlag = openFlag;
    }

    public DataTable getSelectedAdptors() {
        return selectedAdptors;
    }

    public void setSelectedAdptors(DataTable selectedAdptors) {
        this.selectedAdptors = selectedAdptors;
    }
}
