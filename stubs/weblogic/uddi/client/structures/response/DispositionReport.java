/*
 * Stand-in for the WebLogic UDDI client's DispositionReport (weblogic.uddi.client, served by no registry):
 * a dispositionReport: the results of a request.
 */
package weblogic.uddi.client.structures.response;

import java.util.Vector;

public class DispositionReport {
    private Vector resultVector = new Vector();

    public Vector getResultVector() {
        return resultVector;
    }

    public void setResultVector(Vector resultVector) {
        this.resultVector = resultVector;
    }
}
