/*
 * Stand-in for the WebLogic UDDI client's TModelInstanceDetails (weblogic.uddi.client, served by no registry):
 * the tModels a binding refers to.
 */
package weblogic.uddi.client.structures.datatypes;

import java.util.Vector;

public class TModelInstanceDetails {
    private Vector tModelInstanceInfoVector = new Vector();

    public Vector getTModelInstanceInfoVector() {
        return tModelInstanceInfoVector;
    }

    public void setTModelInstanceInfoVector(Vector tModelInstanceInfoVector) {
        this.tModelInstanceInfoVector = tModelInstanceInfoVector;
    }

    public void addTModelInstanceInfo(TModelInstanceInfo value) {
        tModelInstanceInfoVector.add(value);
    }
}
