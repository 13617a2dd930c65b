/*
 * Carries one file record of a deployment unit as plain text values. The constructor sets them all
 * at once, and the accessors then read or replace them one at a time.
 */
package com.dc.esb.monitor.view.uddi.webservice2;

import com.dc.esb.monitor.view.DataObject;

public class DeployUnitsFile extends DataObject {
    private String unitID;
    private String fix;
    private String filename;

    /**
     * Also fills ID and location, which are fields inherited from DataObject rather than declared
     * here; all five arguments are stored as given, nulls included.
     */
    public DeployUnitsFile(String ID,String unitID,String fix,String filename,String location) {
        this.ID = ID;
        this.unitID = unitID;
        this.fix = fix;
        this.filename = filename;
        this.location = location;
    }

    public String getUnitID() {
        return unitID;
    }

    public String getFix() {
        return fix;
    }

    public String getFilename() {
        return filename;
    }

    public void setUnitID(String unitID) {
        this.unitID = unitID;
    }

    public void setFix(String fix) {
        this.fix = fix;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }


}
