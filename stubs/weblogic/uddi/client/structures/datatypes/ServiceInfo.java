/*
 * Stand-in for the WebLogic UDDI client's ServiceInfo (weblogic.uddi.client, served by no registry):
 * one service of a find_service answer.
 */
package weblogic.uddi.client.structures.datatypes;

public class ServiceInfo {
    private String serviceKey;
    private String businessKey;
    private Name name;

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }
}
