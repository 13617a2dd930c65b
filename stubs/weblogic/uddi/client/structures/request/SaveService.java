/*
 * Stand-in for the WebLogic UDDI client's SaveService (weblogic.uddi.client, served by no registry):
 * a save_service request: the services to save.
 */
package weblogic.uddi.client.structures.request;

import java.util.Vector;
import weblogic.uddi.client.structures.datatypes.AuthInfo;
import weblogic.uddi.client.structures.datatypes.BusinessService;

public class SaveService {
    private AuthInfo authInfo;
    private Vector businessServiceVector = new Vector();

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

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
