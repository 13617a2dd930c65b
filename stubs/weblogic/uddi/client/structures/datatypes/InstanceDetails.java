/*
 * Stand-in for the WebLogic UDDI client's InstanceDetails (weblogic.uddi.client, served by no registry):
 * the instance details of a tModel instance.
 */
package weblogic.uddi.client.structures.datatypes;

public class InstanceDetails {
    private OverviewDoc overviewDoc;

    public OverviewDoc getOverviewDoc() {
        return overviewDoc;
    }

    public void setOverviewDoc(OverviewDoc overviewDoc) {
        this.overviewDoc = overviewDoc;
    }
}
