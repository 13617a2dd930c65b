/*
 * Stand-in for the WebLogic UDDI client's BusinessInfo (weblogic.uddi.client, served by no registry):
 * one business of a find_business answer.
 */
package weblogic.uddi.client.structures.datatypes;

public class BusinessInfo {
    private String businessKey;
    private Name name;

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
