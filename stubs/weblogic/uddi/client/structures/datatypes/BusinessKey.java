/*
 * Stand-in for the WebLogic UDDI client's BusinessKey (weblogic.uddi.client, served by no registry):
 * a business key.
 */
package weblogic.uddi.client.structures.datatypes;

public class BusinessKey {
    private String value;

    public BusinessKey() {
    }

    public BusinessKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
