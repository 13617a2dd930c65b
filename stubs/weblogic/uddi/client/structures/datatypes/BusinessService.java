/*
 * Stand-in for the WebLogic UDDI client's BusinessService (weblogic.uddi.client, served by no registry):
 * a service of a business: keys, name, descriptions and binding templates.
 */
package weblogic.uddi.client.structures.datatypes;

import java.util.Vector;

public class BusinessService {
    private String serviceKey;
    private String businessKey;
    private Name name;
    private Vector descriptionVector = new Vector();
    private BindingTemplates bindingTemplates;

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

    public BindingTemplates getBindingTemplates() {
        return bindingTemplates;
    }

    public void setBindingTemplates(BindingTemplates bindingTemplates) {
        this.bindingTemplates = bindingTemplates;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = new Name(name);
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
