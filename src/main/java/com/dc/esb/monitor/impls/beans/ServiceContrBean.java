/*
 * Pairs a service id with its enable setting as text, with value equality over both fields.
 */
package com.dc.esb.monitor.impls.beans;

public class ServiceContrBean {
    private String enable;

    private String serviceid;

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getServiceid() {
        return serviceid;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    /**
     * Equal only when both enable and serviceid match; a null or non-ServiceContrBean argument
     * returns false.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ServiceContrBean)) {
            return false;
        }
        ServiceContrBean p = (ServiceContrBean) obj;
        boolean result = true;
        // Each field is compared with this bean's value as receiver, so this bean's enable and
        // serviceid must be non-null.
        if (this.enable.equals(p.getEnable())) {
            result = result && true;
        } else {
            return false;
        }
        if (this.serviceid.equals(p.getServiceid())) {
            result = result && true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Combines the same two fields that equals compares, so equal beans hash alike: serviceid "a"
     * (hash 97) and enable "1" (hash 49) give 29 * 97 + 49 = 2862.
     */
    public int hashCode() {
        int result = this.getServiceid().hashCode();
        result = 29 * result + this.getEnable().hashCode();
        return result;
    }

}
