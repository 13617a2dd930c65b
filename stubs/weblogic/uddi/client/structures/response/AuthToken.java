/*
 * Stand-in for the WebLogic UDDI client's AuthToken (weblogic.uddi.client, served by no registry):
 * an authToken answer.
 */
package weblogic.uddi.client.structures.response;

import weblogic.uddi.client.structures.datatypes.AuthInfo;

public class AuthToken {
    private AuthInfo authInfo;

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }
}
