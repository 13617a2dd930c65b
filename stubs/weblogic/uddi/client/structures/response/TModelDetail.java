/*
 * Stand-in for the WebLogic UDDI client's TModelDetail (weblogic.uddi.client, served by no registry):
 * a tModelDetail answer: the tModels.
 */
package weblogic.uddi.client.structures.response;

import java.util.Vector;

public class TModelDetail {
    private Vector tModelVector = new Vector();

    public Vector getTModelVector() {
        return tModelVector;
    }

    public void setTModelVector(Vector tModelVector) {
        this.tModelVector = tModelVector;
    }
}
