/*
 * Stand-in for the WebLogic UDDI client's BindingTemplate (weblogic.uddi.client, served by no registry):
 * a binding template: its key, access point and tModel instances.
 */
package weblogic.uddi.client.structures.datatypes;

public class BindingTemplate {
    private String bindingKey;
    private AccessPoint accessPoint;
    private TModelInstanceDetails tModelInstanceDetails;

    public String getBindingKey() {
        return bindingKey;
    }

    public void setBindingKey(String bindingKey) {
        this.bindingKey = bindingKey;
    }

    public AccessPoint getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(AccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    public TModelInstanceDetails getTModelInstanceDetails() {
        return tModelInstanceDetails;
    }

    public void setTModelInstanceDetails(TModelInstanceDetails tModelInstanceDetails) {
        this.tModelInstanceDetails = tModelInstanceDetails;
    }
}
