/*
 * Stand-in for the WebLogic UDDI client's AccessPoint (weblogic.uddi.client, served by no registry):
 * the address a binding answers on, with its URL type (http, https ...).
 */
package weblogic.uddi.client.structures.datatypes;

public class AccessPoint {
    private String value;
    private String URLType;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getURLType() {
        return URLType;
    }

    public void setURLType(String URLType) {
        this.URLType = URLType;
    }
}
