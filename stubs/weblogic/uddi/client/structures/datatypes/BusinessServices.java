/*
 * Stand-in for the WebLogic UDDI client's BusinessServices (weblogic.uddi.client, served by no registry):
 * the services of a business.
 */
package weblogic.uddi.client.structures.datatypes;

import java.util.Vector;

public class BusinessServices {
    private Vector businessServiceVector = new Vector();

    public Vector getBusinessServiceVector() {
        return businessServiceVector;
    }

    public void setBusinessServiceVector(Vector businessServiceVector) {
        this.businessServiceVector = businessServiceVector;
    }

    public void addBusinessService(BusinessService value) {
        businessServiceVector.add(value);
    }
}
