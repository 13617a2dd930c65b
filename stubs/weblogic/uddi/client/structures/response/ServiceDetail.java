/*
 * Stand-in for the WebLogic UDDI client's ServiceDetail (weblogic.uddi.client, served by no registry):
 * a serviceDetail answer: the services.
 */
package weblogic.uddi.client.structures.response;

import java.util.Vector;

public class ServiceDetail {
    private Vector businessServiceVector = new Vector();

    public Vector getBusinessServiceVector() {
        return businessServiceVector;
    }

    public void setBusinessServiceVector(Vector businessServiceVector) {
        this.businessServiceVector = businessServiceVector;
    }
}
