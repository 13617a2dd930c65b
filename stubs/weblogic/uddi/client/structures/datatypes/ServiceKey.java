/*
 * Stand-in for the WebLogic UDDI client's ServiceKey (weblogic.uddi.client, served by no registry):
 * a service key.
 */
package weblogic.uddi.client.structures.datatypes;

public class ServiceKey {
    private String value;

    public ServiceKey() {
    }

    public ServiceKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
