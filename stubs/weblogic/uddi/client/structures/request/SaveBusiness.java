/*
 * Stand-in for the WebLogic UDDI client's SaveBusiness (weblogic.uddi.client, served by no registry):
 * a save_business request: the businesses to save.
 */
package weblogic.uddi.client.structures.request;

import java.util.Vector;
import weblogic.uddi.client.structures.datatypes.AuthInfo;
import weblogic.uddi.client.structures.datatypes.BusinessEntity;

public class SaveBusiness {
    private AuthInfo authInfo;
    private Vector businessEntityVector = new Vector();

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public Vector getBusinessEntityVector() {
        return businessEntityVector;
    }

    public void setBusinessEntityVector(Vector businessEntityVector) {
        this.businessEntityVector = businessEntityVector;
    }

    public void addBusinessEntity(BusinessEntity value) {
        businessEntityVector.add(value);
    }
}
