/*
 * Stand-in for the WebLogic UDDI client's ErrInfo (weblogic.uddi.client, served by no registry):
 * the error text of a registry result.
 */
package weblogic.uddi.client.structures.datatypes;

public class ErrInfo {
    private String value;

    public ErrInfo() {
    }

    public ErrInfo(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
