/*
 * Stand-in for the WebLogic UDDI utility's UUID generator (weblogic.auddi.util.uuid, served by no
 * registry): a new random UUID from java.util.UUID, in upper case as UDDI keys are written.
 */
package weblogic.auddi.util.uuid;

public class UUID {
    public static String uuidGen() {
        return java.util.UUID.randomUUID().toString().toUpperCase();
    }
}
