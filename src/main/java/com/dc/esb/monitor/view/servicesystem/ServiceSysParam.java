/*
 * Holds one name/value parameter row of a service system, with an optional description and the
 * name of the system it belongs to. Equality uses the name only, which lets validateParamList find
 * duplicate names with contains. In this class only value carries Gson's @Expose mark.
 */
package com.dc.esb.monitor.view.servicesystem;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ServiceSysParam extends DataObject {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceSysParam.class);
    private String serviceSystemName;
    @Expose
    private String value;
    /**
     * Defaults to false; addParam in the managing bean sets it to true for new rows.
     */
    private boolean requiredParam = false;

    public ServiceSysParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public ServiceSysParam() {
    }

    public ServiceSysParam(String name, String value, String description) {
        this(name, value);
        this.description = description;
    }

    public ServiceSysParam(String serviceSystemName, String name, String value, String description) {
        this(name, value, description);
        this.serviceSystemName = serviceSystemName;
    }

    /**
     * Trims name, value and description in place through Util.trim.
     */
    public void trim() {
        this.name = Util.trim(name);
        this.value = Util.trim(value);
        this.description = Util.trim(description);
    }

    /**
     * Trims each row and checks the rows in order, returning the first error for a 1-based row:
     * missing name, a name already seen in an earlier row, or missing value. Null means every row
     * passed. Rows (a,1) and (a,2) fail at row 2 with the duplicate message. Rows before a failing
     * one stay trimmed.
     */
    public static String validateParamList(List paramList) {
        ArrayList list = new ArrayList(paramList.size());
        for (int i = 0; i < paramList.size(); i++) {
            ServiceSysParam p = (ServiceSysParam) paramList.get(i);
            p.trim();

            if (Util.isNull(p.getName())) {
                return "第" + (i + 1) + "行，参数名称必填";
            }

            if (list.contains(p)) {
                return "第" + (i + 1) + "行，同名参数已存在";
            }

            if (Util.isNull(p.getValue())) {
                return "第" + (i + 1) + "行，参数值必填";
            }
            list.add(p);
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public boolean isRequiredParam() {
        return requiredParam;
    }

    public void setRequiredParam(boolean requiredParam) {
        this.requiredParam = requiredParam;
    }

    public String getServiceSystemName() {
        return serviceSystemName;
    }

    public void setServiceSystemName(String serviceSystemName) {
        this.serviceSystemName = serviceSystemName;
    }

    /**
     * Compares names only, and two null names are equal; rows (a,1) and (a,2) are equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof ServiceSysParam)) {
            return false;
        }

        if (this.name == null) {
            return (this.name == ((ServiceSysParam) obj).getName());
        }

        return this.name.equals(((ServiceSysParam) obj).getName());
    }

}
