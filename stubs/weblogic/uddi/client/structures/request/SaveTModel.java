/*
 * Stand-in for the WebLogic UDDI client's SaveTModel (weblogic.uddi.client, served by no registry):
 * a save_tModel request: the tModels to save.
 */
package weblogic.uddi.client.structures.request;

import java.util.Vector;
import weblogic.uddi.client.structures.datatypes.AuthInfo;
import weblogic.uddi.client.structures.datatypes.TModel;

public class SaveTModel {
    private AuthInfo authInfo;
    private Vector tModelVector = new Vector();

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public Vector getTModelVector() {
        return tModelVector;
    }

    public void setTModelVector(Vector tModelVector) {
        this.tModelVector = tModelVector;
    }

    public void addTModel(TModel value) {
        tModelVector.add(value);
    }
}
