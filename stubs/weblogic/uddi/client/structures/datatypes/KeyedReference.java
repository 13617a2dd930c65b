/*
 * Stand-in for the WebLogic UDDI client's KeyedReference (weblogic.uddi.client, served by no registry):
 * one keyed reference of a category bag.
 */
package weblogic.uddi.client.structures.datatypes;

public class KeyedReference {
    private String tModelKey;
    private String keyName;
    private String keyValue;

    public KeyedReference(String tModelKey, String keyName, String keyValue) {
        this.tModelKey = tModelKey;
        this.keyName = keyName;
        this.keyValue = keyValue;
    }

    public String getTModelKey() {
        return tModelKey;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }
}
