/*
 * Stand-in for the WebLogic UDDI client's GetBusinessDetail (weblogic.uddi.client, served by no registry):
 * a get_businessDetail request: the business keys asked for.
 */
package weblogic.uddi.client.structures.request;

import java.util.Vector;

public class GetBusinessDetail {
    private Vector businessKeyVector = new Vector();

    public Vector getBusinessKeyVector() {
        return businessKeyVector;
    }

    public void setBusinessKeyVector(Vector businessKeyVector) {
        this.businessKeyVector = businessKeyVector;
    }

    public void addBusinessKey(String value) {
        businessKeyVector.add(value);
    }
}
