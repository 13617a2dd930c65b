/*
 * Stand-in for the WebLogic UDDI client's GetTModelDetail (weblogic.uddi.client, served by no registry):
 * a get_tModelDetail request: the tModel keys asked for.
 */
package weblogic.uddi.client.structures.request;

import java.util.Vector;

public class GetTModelDetail {
    private Vector tModelKeyVector = new Vector();

    public Vector getTModelKeyVector() {
        return tModelKeyVector;
    }

    public void setTModelKeyVector(Vector tModelKeyVector) {
        this.tModelKeyVector = tModelKeyVector;
    }

    public void addTModelKey(String value) {
        tModelKeyVector.add(value);
    }
}
