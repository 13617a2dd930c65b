/*
 * Stand-in for the WebLogic UDDI client's DeleteTModel (weblogic.uddi.client, served by no registry):
 * a delete_tModel request: the tModel keys to delete.
 */
package weblogic.uddi.client.structures.request;

import java.util.Vector;
import weblogic.uddi.client.structures.datatypes.AuthInfo;

public class DeleteTModel {
    private AuthInfo authInfo;
    private Vector tModelKeyVector = new Vector();

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public Vector getTModelKeyVector() {
        return tModelKeyVector;
    }

    public void setTModelKeyVector(Vector tModelKeyVector) {
        this.tModelKeyVector = tModelKeyVector;
    }

    public void addTModelKey(String value) {
        tModelKeyVector.add(value);
    }
}
