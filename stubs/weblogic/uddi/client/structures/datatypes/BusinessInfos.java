/*
 * Stand-in for the WebLogic UDDI client's BusinessInfos (weblogic.uddi.client, served by no registry):
 * the businesses a find_business found.
 */
package weblogic.uddi.client.structures.datatypes;

import java.util.Vector;

public class BusinessInfos {
    private Vector businessInfoVector = new Vector();

    public Vector getBusinessInfoVector() {
        return businessInfoVector;
    }

    public void setBusinessInfoVector(Vector businessInfoVector) {
        this.businessInfoVector = businessInfoVector;
    }
}
