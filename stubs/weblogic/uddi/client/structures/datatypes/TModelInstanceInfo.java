/*
 * Stand-in for the WebLogic UDDI client's TModelInstanceInfo (weblogic.uddi.client, served by no registry):
 * one tModel a binding refers to.
 */
package weblogic.uddi.client.structures.datatypes;

public class TModelInstanceInfo {
    private String tModelKey;
    private InstanceDetails instanceDetails;

    public String getTModelKey() {
        return tModelKey;
    }

    public void setTModelKey(String tModelKey) {
        this.tModelKey = tModelKey;
    }

    public InstanceDetails getInstanceDetails() {
        return instanceDetails;
    }

    public void setInstanceDetails(InstanceDetails instanceDetails) {
        this.instanceDetails = instanceDetails;
    }
}
