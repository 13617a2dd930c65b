/*
 * Stand-in for the WebLogic UDDI client's ServiceInfos (weblogic.uddi.client, served by no registry):
 * the services a find_service found.
 */
package weblogic.uddi.client.structures.datatypes;

import java.util.Vector;

public class ServiceInfos {
    private Vector serviceInfoVector = new Vector();

    public Vector getServiceInfoVector() {
        return serviceInfoVector;
    }

    public void setServiceInfoVector(Vector serviceInfoVector) {
        this.serviceInfoVector = serviceInfoVector;
    }
}
