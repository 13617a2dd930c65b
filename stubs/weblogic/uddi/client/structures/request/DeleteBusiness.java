/*
 * Stand-in for the WebLogic UDDI client's DeleteBusiness (weblogic.uddi.client, served by no registry):
 * a delete_business request: the business keys to delete.
 */
package weblogic.uddi.client.structures.request;

import java.util.Vector;
import weblogic.uddi.client.structures.datatypes.AuthInfo;

public class DeleteBusiness {
    private AuthInfo authInfo;
    private Vector businessKeyVector = new Vector();

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public Vector getBusinessKeyVector() {
        return businessKeyVector;
    }

    public void setBusinessKeyVector(Vector businessKeyVector) {
        this.businessKeyVector = businessKeyVector;
    }

    public void addBusinessKey(String value) {
        businessKeyVector.add(value);
    }
}
