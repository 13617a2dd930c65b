/*
 * Stand-in for the WebLogic UDDI client's DeleteService (weblogic.uddi.client, served by no registry):
 * a delete_service request: the service keys to delete.
 */
package weblogic.uddi.client.structures.request;

import java.util.Vector;
import weblogic.uddi.client.structures.datatypes.AuthInfo;

public class DeleteService {
    private AuthInfo authInfo;
    private Vector serviceKeyVector = new Vector();

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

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
