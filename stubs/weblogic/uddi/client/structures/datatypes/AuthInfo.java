/*
 * Stand-in for the WebLogic UDDI client's AuthInfo (weblogic.uddi.client, served by no registry):
 * the authentication token text sent with publish requests.
 */
package weblogic.uddi.client.structures.datatypes;

public class AuthInfo {
    private String value;

    public AuthInfo() {
    }

    public AuthInfo(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
