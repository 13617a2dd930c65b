/*
 * Stand-in for the WebLogic UDDI client's GetServiceDetail (weblogic.uddi.client, served by no registry):
 * a get_serviceDetail request: the service keys asked for.
 */
package weblogic.uddi.client.structures.request;

import java.util.Vector;

public class GetServiceDetail {
    private Vector serviceKeyVector = new Vector();

    public Vector getServiceKeyVector() {
        return serviceKeyVector;
    }

    public void setServiceKeyVector(Vector serviceKeyVector) {
        this.serviceKeyVector = serviceKeyVector;
    }

    public void addServiceKey(String value) {
        serviceKeyVector.add(value);
    }
}
