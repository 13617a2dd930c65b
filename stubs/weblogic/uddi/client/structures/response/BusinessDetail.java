/*
 * Stand-in for the WebLogic UDDI client's BusinessDetail (weblogic.uddi.client, served by no registry):
 * a businessDetail answer: the businesses.
 */
package weblogic.uddi.client.structures.response;

import java.util.Vector;

public class BusinessDetail {
    private Vector businessEntityVector = new Vector();

    public Vector getBusinessEntityVector() {
        return businessEntityVector;
    }

    public void setBusinessEntityVector(Vector businessEntityVector) {
        this.businessEntityVector = businessEntityVector;
    }
}
