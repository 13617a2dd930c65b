/*
 * Stand-in for the WebLogic UDDI client's Description (weblogic.uddi.client, served by no registry):
 * a description, one text value.
 */
package weblogic.uddi.client.structures.datatypes;

public class Description {
    private String value;

    public Description() {
    }

    public Description(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
