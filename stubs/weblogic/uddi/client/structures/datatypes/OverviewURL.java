/*
 * Stand-in for the WebLogic UDDI client's OverviewURL (weblogic.uddi.client, served by no registry):
 * the URL of an overview document.
 */
package weblogic.uddi.client.structures.datatypes;

public class OverviewURL {
    private String value;

    public OverviewURL() {
    }

    public OverviewURL(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
