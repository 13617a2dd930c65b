package com.dc.esb.monitor.view.monitor.journalClassify;

import com.google.gson.annotations.Expose;

/**
 * Transfer form of the view's DataObject as the console's REST pages send it as JSON (Gson): id,
 * name, description and location, without the view's row state.
 */
public class SuperModelObject_ {

    /**
     * Expose only counts when the Gson in use excludes fields without it; then these four fields
     * are all that is read and written.
     */
    @Expose
    protected String ID;
    @Expose
    protected String name;
    @Expose
    protected String description;
    @Expose
    protected String location;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * There is no setter: location is set from JSON or by a subclass.
     */
    public String getLocation() {
        return location;
    }
}
