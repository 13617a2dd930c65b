/*
 * Stand-in for the WebLogic UDDI client's GetAuthToken (weblogic.uddi.client, served by no registry):
 * a get_authToken request: user id and credential.
 */
package weblogic.uddi.client.structures.request;

public class GetAuthToken {
    private String userID;
    private String cred;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getCred() {
        return cred;
    }

    public void setCred(String cred) {
        this.cred = cred;
    }
}
