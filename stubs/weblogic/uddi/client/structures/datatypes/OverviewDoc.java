/*
 * Stand-in for the WebLogic UDDI client's OverviewDoc (weblogic.uddi.client, served by no registry):
 * a tModel's or instance's overview document.
 */
package weblogic.uddi.client.structures.datatypes;

public class OverviewDoc {
    private OverviewURL overviewURL;

    public OverviewURL getOverviewURL() {
        return overviewURL;
    }

    public void setOverviewURL(String url) {
        this.overviewURL = url == null ? null : new OverviewURL(url);
    }
}
