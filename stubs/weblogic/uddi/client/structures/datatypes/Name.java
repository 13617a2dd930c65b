/*
 * Stand-in for the WebLogic UDDI client's Name (weblogic.uddi.client, served by no registry):
 * a name, one text value.
 */
package weblogic.uddi.client.structures.datatypes;

public class Name {
    private String value;

    public Name() {
    }

    public Name(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
