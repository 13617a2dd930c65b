/*
 * Stand-in for the WebLogic UDDI client's DeleteBinding (weblogic.uddi.client, served by no registry):
 * a delete_binding request: the binding keys to delete.
 */
package weblogic.uddi.client.structures.request;

import java.util.Vector;
import weblogic.uddi.client.structures.datatypes.AuthInfo;

public class DeleteBinding {
    private AuthInfo authInfo;
    private Vector bindingKeyVector = new Vector();

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public Vector getBindingKeyVector() {
        return bindingKeyVector;
    }

    public void setBindingKeyVector(Vector bindingKeyVector) {
        this.bindingKeyVector = bindingKeyVector;
    }

    public void addBindingKey(String value) {
        bindingKeyVector.add(value);
    }
}
