/*
 * Stand-in for the WebLogic UDDI client's BusinessEntity (weblogic.uddi.client, served by no registry):
 * a business: key, name, descriptions and services.
 */
package weblogic.uddi.client.structures.datatypes;

import java.util.Vector;

public class BusinessEntity {
    private String businessKey;
    private Name name;
    private Vector descriptionVector = new Vector();
    private BusinessServices businessServices;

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

    public BusinessServices getBusinessServices() {
        return businessServices;
    }

    public void setBusinessServices(BusinessServices businessServices) {
        this.businessServices = businessServices;
    }

    public Vector getDescriptionVector() {
        return descriptionVector;
    }

    public void setDescriptionVector(Vector descriptionVector) {
        this.descriptionVector = descriptionVector;
    }

    public void addDescription(String value) {
        descriptionVector.add(new Description(value));
    }
}
