/*
 * Stand-in for the WebLogic UDDI client's CategoryBag (weblogic.uddi.client, served by no registry):
 * the keyed references that categorise an entity.
 */
package weblogic.uddi.client.structures.datatypes;

import java.util.Vector;

public class CategoryBag {
    private Vector keyedReferenceVector = new Vector();

    public Vector getKeyedReferenceVector() {
        return keyedReferenceVector;
    }

    public void setKeyedReferenceVector(Vector keyedReferenceVector) {
        this.keyedReferenceVector = keyedReferenceVector;
    }

    public void addKeyedReference(String tModelKey, String keyName, String keyValue) {
        keyedReferenceVector.add(new KeyedReference(tModelKey, keyName, keyValue));
    }
}
