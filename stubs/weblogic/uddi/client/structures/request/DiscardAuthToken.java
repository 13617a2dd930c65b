/*
 * Stand-in for the WebLogic UDDI client's DiscardAuthToken (weblogic.uddi.client, served by no registry):
 * a discard_authToken request.
 */
package weblogic.uddi.client.structures.request;

import weblogic.uddi.client.structures.datatypes.AuthInfo;

public class DiscardAuthToken {
    private AuthInfo authInfo;

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }
}
