/*
 * One parameter row: a name and a description read and written through the overrides below, plus
 * four flags that start false; ClassifyBean copies all six values into a Param.
 */
package com.dc.esb.monitor.view.monitor.journalClassify;

import com.google.gson.annotations.Expose;

public class Param_ extends SuperModelObject_ {

    // 属性的描述说明 and 属性的名称: SuperModelObject_'s exposed description and name (Gson refuses shadowing fields)

    private boolean requiredParam = false;
    /**
     * The copy into Param keeps this flag, so a row checked here is checked in the new table and
     * is removed by deleteExtendsJournalParam there.
     */
    private boolean check = false;
    private boolean newguy = false;
    private boolean readonly = false;

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public boolean isRequiredParam() {
        return requiredParam;
    }

    public void setRequiredParam(boolean requiredParam) {
        this.requiredParam = requiredParam;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isNewguy() {
        return newguy;
    }

    public void setNewguy(boolean newguy) {
        this.newguy = newguy;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }
}
