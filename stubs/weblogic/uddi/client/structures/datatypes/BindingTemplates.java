/*
 * Stand-in for the WebLogic UDDI client's BindingTemplates (weblogic.uddi.client, served by no registry):
 * the binding templates of a service.
 */
package weblogic.uddi.client.structures.datatypes;

import java.util.Vector;

public class BindingTemplates {
    private Vector bindingTemplateVector = new Vector();

    public Vector getBindingTemplateVector() {
        return bindingTemplateVector;
    }

    public void setBindingTemplateVector(Vector bindingTemplateVector) {
        this.bindingTemplateVector = bindingTemplateVector;
    }

    public void addBindingTemplate(BindingTemplate value) {
        bindingTemplateVector.add(value);
    }
}
